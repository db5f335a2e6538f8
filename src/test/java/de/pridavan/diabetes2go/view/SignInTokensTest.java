/*
 * Checks that PreferenceManager stores and reads back the sign-in tokens, secret and expiry, and
 * what it returns before anything was set.
 */
package de.pridavan.diabetes2go.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.pridavan.diabetes2go.control.PreferenceManager;

import org.junit.Test;

public class SignInTokensTest extends UserRun {

	@Test
	public void tokensAreStoredAndReadBack() {
		// Unset token and secret read as null and an unset expiry as 0.
		assertNull(PreferenceManager.getFacebookAccessToken(start));
		assertEquals(0, PreferenceManager.getFacebookAccessExpires(start));
		assertNull(PreferenceManager.getTwitterAccessSecret(start));
		PreferenceManager.setFacebookAccessToken(start, "fb-token");
		// The expiry exceeds the int range, so it must be kept as a long to come back unchanged.
		PreferenceManager.setFacebookAccessExpires(start, 1800000000000L);
		PreferenceManager.setTwitterAccessToken(start, "tw-token");
		PreferenceManager.setTwitterAccessSecret(start, "tw-secret");
		assertEquals("fb-token", PreferenceManager.getFacebookAccessToken(start));
		assertEquals(1800000000000L, PreferenceManager.getFacebookAccessExpires(start));
		assertEquals("tw-token", PreferenceManager.getTwitterAccessToken(start));
		assertEquals("tw-secret", PreferenceManager.getTwitterAccessSecret(start));
	}
}
