package app.ui.guide;

import android.view.View;
import android.widget.CompoundButton;

import app.lock.Prefs;
import com.ralmenex.smartscreenoffon.R;

/**
 * Guide page for the shake feature: the checkbox shows whether the stored shake settings are
 * enabled, and ticking it saves a new settings object.
 */
public class ShakeGuideFragment extends GuideFragment {
    @Override
    public void populateViews() {
        titleText.setText(getString(R.string.lac_mo_may_titel));
        valueText1.setVisibility(View.GONE);
        valueText2.setText(getString(R.string.lac_mo_may_value));
        guideImage.setImageResource(R.drawable.hd6);
        checkBox.setText(getString(R.string.su_dung_chuc_nang));
        checkBox.setVisibility(View.VISIBLE);
        // Only the enabled part of the stored settings is shown; the level is not displayed on
        // this page.
        checkBox.setChecked(Prefs.getLacSettings(context).isEnabled());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.cboGuide){
            // The saved level is kept; only the switch state changes.
            if (isChecked) {
                // Settings are reread on every tick rather than cached when the page is created,
                // so a level saved elsewhere in the meantime is the one carried over.
                Prefs.saveLacSettings(context, new Prefs.LacSettings(true, Prefs.getLacSettings(context).getLevel()));
            } else {
                Prefs.saveLacSettings(context, new Prefs.LacSettings(false, Prefs.getLacSettings(context).getLevel()));
            }
        }
    }
}
