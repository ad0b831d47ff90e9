/*
 * Guide page whose checkbox mirrors the double-home flag in Prefs: populateViews shows the stored
 * value and onCheckedChanged writes each tick back.
 */
package app.ui.guide;

import android.view.View;
import android.widget.CompoundButton;

import app.lock.Prefs;
import com.ralmenex.smartscreenoffon.R;

public class HomeGuideFragment extends GuideFragment {
    @Override
    public void populateViews() {
        titleText.setText(getString(R.string.nhan_home_titel));
        valueText1.setVisibility(View.GONE);
        valueText2.setText(getString(R.string.nhan_home_value_1));
        guideImage.setImageResource(R.drawable.hd3);
        checkBox.setText(getString(R.string.nhan_home_value_2));
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(Prefs.isDoubleHome(context));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the shared guide checkbox is handled; any other button is ignored, and the new
        // checked state is stored as is.
        if (buttonView.getId() == R.id.cboGuide){
            if (isChecked) {
                Prefs.setDoubleHome(context,true);
            } else {
                Prefs.setDoubleHome(context,false);
            }
        }
    }

}
