package com.ralnerex.android.xms;

import android.content.SharedPreferences;

import com.ralnerex.android.xms.FlurryLogger.EventType;
import com.ralnerex.util.EventParams;

import java.util.Map;

public final class RegistrationLogger {

	/**
	 * Ordinals must keep their order and stay single digits, because the stored string is matched
	 * with contains(). A tenth constant would give "10", which also contains "1" and "0".
	 */
	public static enum PassedSteps {
		// Stored under REGISTRATION_STEP as the concatenated ordinals of the passed steps
		REGISTRATION_FIRST_TIME_OPEN,
		REGISTRATION_START_REGISTRATION,
		REGISTRATION_ENTER_NAME,
		REGISTRATION_ENTER_PHONE_NUMBER,
		REGISTRATION_VERIFICATION_STARTED,
		REGISTRATION_VERIFICATION_COMPLETED,
		REGISTRATION_COMPLETED
	}

	public static enum VerificationType {
		NEW_WITHOUT_SMS("New without SMS"),
		NEW_WITH_SMS("New with SMS"),
		FACEBOOK_WITH_EXISTING_NUMBER("Facebook with existing number"),
		FACEBOOK_WITH_NEW_NUMBER("Facebook with new number");

		private String description;

		VerificationType(String s) {
			description = s;
		}

		public final String getDescription() {
			return description;
		}
	}

	/**
	 * Log the registration step to Flurry. 
	 * 
	 * @param step passed {@link PassedSteps}
	 * @param sharedPreferences shared preferences to get and save status
	 * @param flurry flurry logger
	 */
	public static void logStep(PassedSteps step, SharedPreferences sharedPreferences, FlurryLogger flurry) {
		logStepWithParams(step, null, sharedPreferences, flurry);

	}

	/**
	 * Log the registration step to Flurry. 
	 * 
	 * @param step passed {@link PassedSteps}
	 * @param params passed event parameters
	 * @param sharedPreferences shared preferences to get and save status
	 * @param flurry flurry logger
	 */
	public static void logStepWithParams(PassedSteps step, EventParams params, SharedPreferences sharedPreferences, FlurryLogger flurry) {

		Map<String, ?> data = sharedPreferences.getAll();
		final Object regData = data.get("REGISTRATION_STEP");
		
		String regDataStr = "";
		// Integer form holding a step count: 3 becomes "012". Both 0 and 1 become "0".
		if (regData instanceof Integer) {
			regDataStr = "0";
			for (int i = 1; i < ((Integer) regData).intValue(); i++) {
				regDataStr += i;
			}
		} else if (regData instanceof String) {
			regDataStr = (String) regData;
		}		

		String stepStr = String.valueOf(step.ordinal());
		// Each step is logged at most once per stored preferences, whatever order the steps arrive
		// in.
		if (!regDataStr.contains(stepStr)) {
			EventType eventType;
			switch (step) {
				case REGISTRATION_FIRST_TIME_OPEN:
					eventType = EventType.REGISTRATION_FIRST_TIME_OPEN;
					break;
				case REGISTRATION_START_REGISTRATION:
					eventType = EventType.REGISTRATION_START_REGISTRATION;
					break;
				case REGISTRATION_ENTER_NAME:
					eventType = EventType.REGISTRATION_ENTER_NAME;
					break;
				case REGISTRATION_ENTER_PHONE_NUMBER:
					eventType = EventType.REGISTRATION_ENTER_PHONE_NUMBER;
					break;
				case REGISTRATION_VERIFICATION_STARTED:
					eventType = EventType.REGISTRATION_VERIFICATION_STARTED;
					break;
				case REGISTRATION_VERIFICATION_COMPLETED:
					eventType = EventType.REGISTRATION_VERIFICATION_COMPLETED;
					break;
				case REGISTRATION_COMPLETED:
					eventType = EventType.REGISTRATION_COMPLETED;
					break;
				default:
					// Cannot be reached with the current constants. A new step needs its own case
					// and a matching EventType.
					throw new IllegalArgumentException("Unsupported registration step");
			}
			
			if (params != null) {
				flurry.logEventWithParams(eventType, params);
			} else {
				flurry.logEvent(eventType);
			}

			// Ordinals are appended in call order, for example "0124" when step 3 was skipped.
			regDataStr += stepStr;
			// commit() writes synchronously, so the step is stored before the method returns.
			sharedPreferences.edit().putString("REGISTRATION_STEP", regDataStr).commit();
		}
	}

	/**
	 * Log the registration verification start step to Flurry. 
	 * 
	 * @param verificationType Type of verification {@link VerificationType}
	 * @param sharedPreferences shared preferences to get and save status
	 * @param flurry flurry logger
	 */
	public static void logVerificationStarted(VerificationType verificationType, SharedPreferences sharedPreferences, FlurryLogger flurry) {

		EventParams params = new EventParams();
		params.put("Verification type", verificationType.getDescription());
		logStepWithParams(PassedSteps.REGISTRATION_VERIFICATION_STARTED, params, sharedPreferences, flurry);
	}

}
