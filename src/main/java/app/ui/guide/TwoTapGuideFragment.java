/*
 * Guide page for the double-tap feature, binding its checkbox to the enabled field of the stored
 * double-unlock settings; each tick rebuilds the settings with the new switch state and saves
 * them.
 */
package app.ui.guide;

import android.view.View;
import android.widget.CompoundButton;

import app.lock.Prefs;
import com.ralmenex.smartscreenoffon.R;

public class TwoTapGuideFragment extends GuideFragment {
    @Override
    public void populateViews() {
        titleText.setText(getString(R.string.cham_2_lan_titel));
        valueText1.setVisibility(View.GONE);
        valueText2.setText(getString(R.string.cham_2_lan_value));
        guideImage.setImageResource(R.drawable.hd7);
        checkBox.setText(getString(R.string.su_dung_chuc_nang));
        checkBox.setVisibility(View.VISIBLE);
        // The initial state comes from getEnabled of the stored settings; the time value is not
        // shown here.
        checkBox.setChecked(Prefs.getDoubleUnlockSettings(context).getEnabled());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.cboGuide){
            // The saved time is kept; only the switch state changes.
            if (isChecked) {
                // Current settings are reread on each tick, so a time saved elsewhere since the
                // page opened is the one carried forward.
                Prefs.saveDoubleUnlock(context, new Prefs.DoubleUnlockSettings(Boolean.TRUE, Prefs.getDoubleUnlockSettings(context).getTime()));
            } else {
                Prefs.saveDoubleUnlock(context, new Prefs.DoubleUnlockSettings(Boolean.FALSE, Prefs.getDoubleUnlockSettings(context).getTime()));
            }
        }
    }
}
