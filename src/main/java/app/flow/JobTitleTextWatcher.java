/*
 * After each edit, picks the job title field's background by checking the text against the jobs
 * string array. It then applies the field's horizontal padding again, because setting a background
 * resource can replace the view's padding.
 */
package app.flow;

import android.text.Editable;
import android.text.TextWatcher;

import com.taldalio.login.CreatePlayer;
import com.taldalio.login.CreatePlayerFocusListener;
import com.taldalio.login.R;

import java.util.Locale;

// Highlights the job title field when its text matches one of the known jobs
public final class JobTitleTextWatcher implements TextWatcher {
    public final CreatePlayer player;

    public JobTitleTextWatcher(final CreatePlayer player) {
        this.player = player;
    }

    @Override
    public final void afterTextChanged(Editable editable) {

        if (player.jobTitleField != null && player.jobTitleField.getText().toString() != null) {
            String str = player.jobTitleField.getText().toString();

            if (str != null) {
                // Text shorter than two characters always gets the plain background, so a single
                // letter never highlights.
                if (str.length() >= 2) {
                    String[] values = player.getResources().getStringArray(R.array.jobs_array);
                    for (int i = 0; ; i++) {
                        // Reached only when no entry matched, so the plain background is restored.
                        if (i >= values.length) {
                            player.jobTitleField.setBackgroundResource(R.drawable.rounded);
                            break;
                        }
                        // Matching is a case-insensitive substring test in the default locale, for
                        // example "eng" matches "Engineer"; the first match wins and ends the
                        // scan.
                        if (values[i].toLowerCase(Locale.getDefault()).indexOf(str.toLowerCase(Locale.getDefault())) >= 0) {
                            player.jobTitleField.setBackgroundResource(R.drawable.rounded_job);
                            break;
                        }
                    }
                } else {
                    player.jobTitleField.setBackgroundResource(R.drawable.rounded);
                }
                player.jobTitleField.setPadding((int) player.paddingPx, 0, (int) player.paddingPx, 0);
            }
        }
        // A fresh CreatePlayerFocusListener replaces the previous one on each text change.
        player.jobTitleField.setOnFocusChangeListener(new CreatePlayerFocusListener(player));
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
