/*
 * Shows an error screen with a code or message and a retry button wired to RetryClickListener.
 * Long-click handlers sit on the code text and, when NuboParams.withService is false, on the cloud
 * image. The text comes from the ERROR_MESSAGE extra and falls back to 900. Each visit is reported
 * through Track when a network is available and otherwise appended to NuboParams' track history.
 */
package com.taldalio.login;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.util.NuboActivity;

import app.client.support.ConnectionMonitor;
import app.client.support2.GeneralUtils;
import app.flow.RetryClickListener;

public class ErrorActivity extends NuboActivity {

	public Button tryAgainButton;
	public ProgressBar progressBar;
	public final ErrorActivityLongClickListener longClickListener = new ErrorActivityLongClickListener(this);
	public final RetryClickListener retryListener = new RetryClickListener(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.error_activity_layout);

		GeneralUtils.setScreenBackground(findViewById(R.id.errorMainRL));

		tryAgainButton = (Button) findViewById(R.id.errorTryAgainBtn);
		tryAgainButton.setOnClickListener(retryListener);

		progressBar = (ProgressBar) findViewById(R.id.errorProgressBar);
		ImageView cloudImage = (ImageView) findViewById(R.id.errorCloudIV);

		// The cloud image gets the long-click handler only when withService is false; the code
		// text always gets it.
		if (!NuboParams.withService) {
			cloudImage.setOnLongClickListener(longClickListener);
		}

		TextView textView = (TextView) findViewById(R.id.errorNumberTV);
		textView.setOnLongClickListener(longClickListener);

		Bundle extras = getIntent().getExtras();
		// Used when there are no extras or when ERROR_MESSAGE is missing or empty.
		String errorMessage = 900 + "";

		if (extras != null) {
			String message = extras.getString("ERROR_MESSAGE");
			if (message != null && !message.isEmpty()) {
				errorMessage = message;
			}
		}
		textView.setText(errorMessage);
	}

    ////////////////////////////////////////////////////////////////////////////////////
    // Flow Methods
    ////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public final void onResume() {
        super.onResume();
        // Hidden on every resume, whatever state it was in before the pause.
        progressBar.setVisibility(ProgressBar.INVISIBLE);
		// Without a network the event is not sent. It is kept in the track history as one string,
		// name and description joined with no separator.
		if (ConnectionMonitor.isNetworkAvailable(getApplicationContext()))
			Track.getInstance().trackSession("ErrorOnResume", 1, "Error OnResume screen");
		else
			NuboParams.getInstance().appendTrackHistory("ErrorOnResume"+"Error OnResume screen");

    }
    
    @Override
    public final void onPause() {
        super.onPause();
		// Uses the same network check as onResume, here for the pause event.
		if (ConnectionMonitor.isNetworkAvailable(getApplicationContext()))
			Track.getInstance().trackSession("ErrorOnPause", 1, "Error OnPause screen");
		else
			NuboParams.getInstance().appendTrackHistory("ErrorOnPause"+"Error OnPause screen");
    }


}
