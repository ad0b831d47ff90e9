/*
 * Base page for the setup guide: onCreateView inflates one shared layout, then onViewCreated binds
 * its title, two text views, image and checkbox and asks the subclass to fill them. Each subclass
 * supplies the texts and the initial checkbox state in populateViews and stores the ticked value
 * in onCheckedChanged. After each tick the base class reapplies settings through HomeActivity.
 * populateViews may touch views only after bindViews has assigned them, which is why bindViews
 * calls it.
 */
package app.ui.guide;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmenex.smartscreenoffon.R;
import com.ralmenex.smartscreenoffon.activity.HomeActivity;

public abstract class GuideFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    public TextView titleText;
    public TextView valueText1;
    public TextView valueText2;
    public CheckBox checkBox;
    public ImageView guideImage;
    public Context context;
    @Nullable
    public View rootView;

    private void bindViews() {
        titleText = rootView.findViewById(R.id.tvGuideTitel);
        valueText1 = rootView.findViewById(R.id.tvGuideValue1);
        guideImage = rootView.findViewById(R.id.imgGuide);
        valueText2 = rootView.findViewById(R.id.tvGuideValue2);
        checkBox = rootView.findViewById(R.id.cboGuide);
        // populateViews runs before the listener is attached, so its setChecked writes nothing
        // back. Each tick is saved by the page, then applied as on the settings screen.
        populateViews();
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onCheckedChanged(buttonView, isChecked);
            HomeActivity.applySettings(context);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The context comes from the parent container, so this expects a non-null container; it is
        // kept for the Prefs calls and applySettings made later by the page.
        context = container.getContext();
        rootView = inflater.inflate(R.layout.fragmet_guide,container,false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
    }

    public abstract void populateViews();

    @Override
    public abstract void onCheckedChanged(CompoundButton buttonView,boolean isChecked);
}
