package com.ralnerex.sdk.events2;

import com.ralnerex.sdk.ByteDecoder;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

/**
 * Useful utilities to extract user's names and keys.
 */
public final class UserUtils {

    // Private constructor to hide implicit one.
    private UserUtils() {
    }


	/**
	 * Splits at the first space after trimming. "Ann Marie Smith" gives "Ann" and "Marie Smith".
	 * Null or blank input gives two empty strings, never null.
	 */
	public static NameParts splitName(String name) {
		String firstName = "";
		String lastName = "";
        if (StringUtils.isNotEmpty(name)) {
            name = name.trim();
            if (StringUtils.isNotEmpty(name)) {
                final int sepIndex = name.indexOf(" ");
                if (sepIndex > 0) {
                    firstName = name.substring(0, sepIndex).trim();
                    // NOTE: we need to post-process the lastName if we want
                    // to handle correctly first and last name with an space
                    lastName = name.substring(sepIndex).trim();
                } else {
                    firstName = name;
                }
            }
        }
        return new NameParts(firstName, lastName);
	}
	
    public static boolean isCurrentUser(final String userId) {
        final String currentUserKey = UserUtils.getCurrentUserKey();
        boolean result = false;
        if (currentUserKey != null && userId != null) {
            // The key is the part before the first '@', or the whole id if there is none.
            final int atIndex = userId.indexOf('@');
            final String userKey = atIndex != -1 ? userId.substring(0, atIndex) : userId;
            result = currentUserKey.equals(userKey);
        }
        return result;
    }

    /**
     * Null when no user id can be loaded.
     */
    public static String getCurrentUserKey() {
        return stripDomain(loadUserId());
    }

    public static String stripDomain(final String userId) {
        String userKey = userId;
        if (userId != null) {
            final int index = userId.indexOf('@');
            if (index > 0) {
                userKey = userId.substring(0, index);
            }
        }
        return userKey;
    }

	/**
	 * Loads the user id of the current logged in user and stores it in the session cache.
	 */
	public static String loadUserId() {
		// The cached value wins; decoding runs only while no "userId" is stored.
		String userId = ClientSession.getProperty("userId");
		if (userId == null) {
			ByteDecoder xmsid;
			try {
				xmsid = (ByteDecoder) Class.forName("com.ralnerex.sdk.al").newInstance();
			} catch (Exception e) {
				Log2.error("UserUtil", "Error on getCurrentUserId()", e);
				// Any failure creating the decoder instance is turned into
				// IllegalArgumentException.
				throw new IllegalArgumentException("Unable to load XMSID class 'com.ralnerex.sdk.UserIdGenerator', it was not found!");
			}
			String token = ClientSession.getProperty("access_token");
			// Without an access token, null is returned and nothing is cached.
			if (token != null) {
				int i = token.indexOf('|') + 1;

				// Take the part between the first and last '|', turn the
				// URL-safe '-' and '_' back into '+' and '/', and pad with
				// '=' to a multiple of 4 chars.

				int length = token.lastIndexOf('|') - i;
				// Example: 10 characters between the bars leaves rest 2, so the array holds 12
				// characters, the last two '='.
				int rest = length % 4;
				if (rest > 0) {
					rest = 4 - rest;
				}

				char encArr[] = new char[length + rest];
				int j = 0;
				for (; j < length; j++) {
					char c = token.charAt(i + j);
					switch (c) {
					case '-':
						c = '+';
						break;
					case '_':
						c = '/';
						break;
					}

					encArr[j] = c;
				}
				for (; j < length + rest; j++) {
					encArr[j] = '=';
				}
				String s = new String(encArr);

				byte[] bData;
				try {
					// Falls back to the platform default charset if UTF-8 cannot be used.
					bData = s.getBytes("UTF-8");
				} catch (Exception e) {
					bData = s.getBytes();
				}

				byte[] bResult = ByteUtils.base64Decode(bData);
				userId = xmsid.decode(bResult);
				ClientSession.setProperty("userId", userId);
			}
		}
		return userId;
	}

	
	public static String getDisplayName() {
		// A non-blank "name" property takes precedence over first and last names.
		String displayName = ClientSession.getProperty("name");
		if (StringUtils.isBlank((Object) displayName)) {
			// Read firstname and lastname (if available)
			final String firstName = ClientSession.getProperty("firstName");
			final String lastName = ClientSession.getProperty("lastName");
			final boolean hasFirstName = !StringUtils.isBlank(firstName);
			final boolean hasLastName = !StringUtils.isBlank(lastName);

			// Blank parts are skipped, and the space is added only when both exist. Both blank
			// gives "".
			displayName = hasFirstName ? firstName : "";

			if (hasFirstName && hasLastName) {
				displayName += " ";
			}

			if (hasLastName) {
				displayName += lastName;
			}

		}
		return displayName;
	}

	
    /**
     * Returns true if the string looks and smells like a full name with first and last names, false otherwise.
     */
	public static boolean isFullName(final String name) {
		// Throws NullPointerException on null. "A B" passes; "AB" or "A " do not.
		final String trimmedName = name.trim(); 
		final boolean correctLength = !StringUtils.isBlank((Object) trimmedName) && trimmedName.length() >= 3;
		return correctLength && trimmedName.contains(" ");
	}

}
