/*
 * Informational guide page with no setting: it hides the first text line and the checkbox and
 * chooses the image from the default locale's language.
 */
package app.ui.guide;

import android.view.View;
import android.widget.CompoundButton;

import com.ralmenex.smartscreenoffon.R;

import java.util.Locale;

public class OneTapLockGuideFragment extends GuideFragment {
    @Override
    public void populateViews() {
        titleText.setText(getString(R.string.khoa_may_1_cham_titel));
        valueText1.setVisibility(View.GONE);
        valueText2.setText(getString(R.string.khoa_may_1_cham_value));
        String language = Locale.getDefault().getLanguage();
        if (language.equals("vi")){
            guideImage.setImageResource(R.drawable.hd1_tv);
        }else {
            guideImage.setImageResource(R.drawable.hd1_ta);
        }
        checkBox.setVisibility(View.GONE);
    }

    /**
     * Left empty because populateViews hides the checkbox, so the user cannot tick it on this
     * page.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

}
