/*
 * Guide page for the notification lock option: it shows both text lines, picks the image by device
 * language, and binds the checkbox to the notification flag in Prefs, storing each change.
 */
package app.ui.guide;

import android.view.View;
import android.widget.CompoundButton;

import app.lock.Prefs;
import com.ralmenex.smartscreenoffon.R;

import java.util.Locale;

public class NotificationLockGuideFragment extends GuideFragment {
    @Override
    public void populateViews() {
        titleText.setText(getString(R.string.khoa_may_thong_bao_titel));
        valueText1.setText(getString(R.string.khoa_may_thong_bao_value_1));
        valueText1.setVisibility(View.VISIBLE);
        valueText2.setText(getString(R.string.khoa_may_thong_bao_value_2));
        // getLanguage() gives a lowercase ISO code, so a Vietnamese default locale yields "vi" and
        // selects hd2_tv; any other language falls back to hd2_ta.
        String language = Locale.getDefault().getLanguage();
        if (language.equals("vi")){
            guideImage.setImageResource(R.drawable.hd2_tv);
        }else {
            guideImage.setImageResource(R.drawable.hd2_ta);
        }
        checkBox.setText(getString(R.string.khoa_may_thong_bao_value_3));
        checkBox.setVisibility(View.VISIBLE);
        // Reflects the stored flag.
        checkBox.setChecked(Prefs.isNotificationTurnOff(context));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.cboGuide){
            if (isChecked) {
                Prefs.setNotificationTurnOff(context,true);
            } else {
                Prefs.setNotificationTurnOff(context,false);
            }
        }
    }

}
