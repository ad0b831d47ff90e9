/*
 * Guide page for the volume-key option: populateViews shows the stored volume flag in the checkbox
 * and onCheckedChanged writes each change back through Prefs.setVolume.
 */
package app.ui.guide;

import android.view.View;
import android.widget.CompoundButton;

import app.lock.Prefs;
import com.ralmenex.smartscreenoffon.R;

public class VolumeGuideFragment extends GuideFragment {
    @Override
    public void populateViews() {
        titleText.setText(getString(R.string.mo_am_luong_titel));
        valueText1.setVisibility(View.GONE);
        valueText2.setText(getString(R.string.mo_am_luong_value_1));
        guideImage.setImageResource(R.drawable.hd5);
        checkBox.setText(getString(R.string.su_dung_chuc_nang));
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(Prefs.isVolumeOn(context));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The id check ties the write to the guide checkbox; the stored value always equals the
        // new checked state.
        if (buttonView.getId() == R.id.cboGuide){
            if (isChecked) {
                Prefs.setVolume(context,true);
            } else {
                Prefs.setVolume(context,false);
            }
        }
    }

}
