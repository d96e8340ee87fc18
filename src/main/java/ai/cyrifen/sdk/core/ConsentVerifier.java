package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.Cyrifen;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * A worker class for background consent tasks.
 */
public class ConsentVerifier extends Worker {
	private static final String WORK_NAME = "ai.cyrifen.sdk.core.ConsentVerifier";

	private static final String LOG_TAG = "ConsentVerifier";

	/**
	 * Constructor of this worker to start its execution in the background.
	 * @param context The context of the application.
	 * @param params The worker's parameters.
	 */
	public ConsentVerifier(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	/**
	 * Schedules the periodic verification of the user consent for personalised ads.
	 */
	public static void scheduleVerification() {
		// The work runs only on an unmetered network with battery not low, so a run can come later
		// than the one-day period.
		final Constraints workConstraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.UNMETERED)
				.setRequiresBatteryNotLow(true)
				.build();
		final PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(ConsentVerifier.class, 1, TimeUnit.DAYS)
				.setConstraints(workConstraints)
				.build();
		// REPLACE swaps out any schedule already enqueued under WORK_NAME, so each call restarts
		// the period.
		WorkManager.getInstance().enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, workRequest);
		CyrifenLogger.log("SDK_FLOW", "Planned periodic consent verification");
	}

	/**
	 * Checks the advertising consent and stops tracking if consent was revoked.
	 * @return A <code>Result</code> object for the work manager to drive subsequent steps.
	 */
	@NonNull
	@Override
	public Result doWork() {
		// The worker may run without the app having set up the SDK, so the logger and
		// AdvertisingManager are initialised before use.
		CyrifenLogger.init(getApplicationContext());
		CyrifenLogger.log("WORKMANAGER", LOG_TAG + ".doWork()");
		AdvertisingManager.init(getApplicationContext());
		AdvertisingManager.fetchAdvertisingConsent(getApplicationContext(), this::onAdvertisingConsentReceived);
		CyrifenLogger.log("WORKMANAGER", LOG_TAG + " - Work done, returning Result.success()");
		// Success is returned whatever the consent outcome; revocation is handled in
		// onAdvertisingConsentReceived.
		return Result.success();
	}

	/**
	 * Handles the result of the advertising consent check.
	 * @param consentGiven Whether consent for personalised ads was granted or not.
	 */
	private void onAdvertisingConsentReceived(final boolean consentGiven) {
		if (consentGiven) {
			CyrifenLogger.log("SDK_FLOW", "Continue tracking");
		} else {
			CyrifenLogger.log("ADVERTISING", "Consent for personalised ads has been revoked, stop location tracking");
			Cyrifen.stopTracking(getApplicationContext());
			// Stops further checks after revocation. Checks resume only if scheduleVerification is
			// called again.
			WorkManager.getInstance().cancelUniqueWork(WORK_NAME);
		}
	}

}
