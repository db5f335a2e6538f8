/*
 * Keeps the app's user settings in Android SharedPreferences, split across several preference
 * files: personal data, BE factors per meal, meal time windows, the correction scheme, the
 * measurement setting and access credentials for two social networks. Each setter opens its named
 * file, writes a single key through an Editor and commits synchronously, discarding commit's
 * boolean result. Each getter reads the same file and key, returning a fallback value when nothing
 * was stored. The class holds no state of its own, so a setter and its getter are linked only by
 * matching file names and key strings, which must stay identical in both.
 */
package de.pridavan.diabetes2go.control;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
	
	/**
	 * Name and surname share the "personal_data" file under separate keys, and both getters return
	 * null until the matching setter has run.
	 */
	public static void setName(Context context, String name){
		SharedPreferences pref = context.getSharedPreferences("personal_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("name", name);
		edit.commit();
	}
	
	public static String getName(Context context){
		SharedPreferences pref = context.getSharedPreferences("personal_data", Context.MODE_PRIVATE);
		return pref.getString("name", null);
	}
	
	public static void setSurName(Context context, String surname){
		SharedPreferences pref = context.getSharedPreferences("personal_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("surname", surname);
		edit.commit();
	}
	
	public static String getSurName(Context context){
		SharedPreferences pref = context.getSharedPreferences("personal_data", Context.MODE_PRIVATE);
		return pref.getString("surname", null);
	}
	
	/**
	 * The four BE factors sit in the "be_factors" file, one key per meal plus "default". Each
	 * getter returns -1f when its key was never written, so a stored factor of -1 cannot be told
	 * apart from an unset one.
	 */
	public static void setBeFactorDefault(Context context, float bef_default){
		SharedPreferences pref = context.getSharedPreferences("be_factors", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putFloat("default", bef_default);
		edit.commit();
	}
	
	public static float getBeFactorDefault(Context context){
		SharedPreferences pref = context.getSharedPreferences("be_factors", Context.MODE_PRIVATE);
		return pref.getFloat("default", -1f);
	}
	
	public static void setBeFactorBreakfast(Context context, float bef_breakfast){
		SharedPreferences pref = context.getSharedPreferences("be_factors", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putFloat("breakfast", bef_breakfast);
		edit.commit();
	}
	
	public static float getBeFactorBreakfast(Context context){
		SharedPreferences pref = context.getSharedPreferences("be_factors", Context.MODE_PRIVATE);
		return pref.getFloat("breakfast", -1f);
	}
	
	public static void setBeFactorLunch(Context context, float bef_lunch){
		SharedPreferences pref = context.getSharedPreferences("be_factors", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putFloat("lunch", bef_lunch);
		edit.commit();
	}
	
	public static float getBeFactorLunch(Context context){
		SharedPreferences pref = context.getSharedPreferences("be_factors", Context.MODE_PRIVATE);
		return pref.getFloat("lunch", -1f);
	}
	
	public static void setBeFactorSupper(Context context, float bef_supper){
		SharedPreferences pref = context.getSharedPreferences("be_factors", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putFloat("supper", bef_supper);
		edit.commit();
	}
	
	public static float getBeFactorSupper(Context context){
		SharedPreferences pref = context.getSharedPreferences("be_factors", Context.MODE_PRIVATE);
		return pref.getFloat("supper", -1f);
	}
	
	/**
	 * The one int parameter is stored as the begin time when is_begin is true and as the end time
	 * otherwise.
	 */
	public static void setBreakfastTime(Context context, int time_breakfast, boolean is_begin){
		SharedPreferences pref = context.getSharedPreferences("times", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// Each call writes only one end of the window; the other key keeps its earlier value, so
		// setting a full window takes two calls, one with is_begin true and one with it false.
		if(is_begin){
			edit.putInt("breakfast_begin", time_breakfast);
		}else{
			edit.putInt("breakfast_end", time_breakfast);
		}
		edit.commit();
	}
	
	/**
	 * Returns a two-element array, begin first and end second, with -1 for any end not yet stored.
	 * For example, after only setBreakfastTime(ctx, 7, true) the result is {7, -1}.
	 */
	public static int[] getBreakfastTime(Context context){
		SharedPreferences pref = context.getSharedPreferences("times", Context.MODE_PRIVATE);		
		return new int[]{pref.getInt("breakfast_begin", -1), pref.getInt("breakfast_end", -1)};
	}
	
	/**
	 * Same scheme as breakfast in the shared "times" file, using the lunch_begin and lunch_end
	 * keys.
	 */
	public static void setLunchTime(Context context, int time_lunch, boolean is_begin){
		SharedPreferences pref = context.getSharedPreferences("times", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		if(is_begin){
			edit.putInt("lunch_begin", time_lunch);
		}else{
			edit.putInt("lunch_end", time_lunch);
		}
		edit.commit();
	}
	
	public static int[] getLunchTime(Context context){
		SharedPreferences pref = context.getSharedPreferences("times", Context.MODE_PRIVATE);		
		return new int[]{pref.getInt("lunch_begin", -1), pref.getInt("lunch_end", -1)};
	}
	
	/**
	 * Same scheme again, with the supper_begin and supper_end keys in "times".
	 */
	public static void setSupperTime(Context context, int time_supper, boolean is_begin){
		SharedPreferences pref = context.getSharedPreferences("times", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		if(is_begin){
			edit.putInt("supper_begin", time_supper);
		}else{
			edit.putInt("supper_end", time_supper);
		}
		edit.commit();
	}
	
	public static int[] getSupperTime(Context context){
		SharedPreferences pref = context.getSharedPreferences("times", Context.MODE_PRIVATE);		
		return new int[]{pref.getInt("supper_begin", -1), pref.getInt("supper_end", -1)};
	}
	
	/**
	 * The flag selects the key: true writes "too_high" and false writes "too_low". getFlushScheme
	 * uses the same flag to read back from the same file.
	 */
	public static void setFlushScheme(Context context, int flush_scheme, boolean is_too_high){
		SharedPreferences pref = context.getSharedPreferences("flush_scheme", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		if(is_too_high){
			edit.putInt("too_high", flush_scheme);
		}else{
			edit.putInt("too_low", flush_scheme);
		}
		edit.commit();
	}
	
	/**
	 * The measurement setting lives in its own file. getMeasurement falls back to 0, not -1, so an
	 * unset value reads exactly like a stored 0.
	 */
	public static void setMeasurement(Context context, int measurement){
		SharedPreferences pref = context.getSharedPreferences("measurement", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("measurement", measurement);
		edit.commit();
	}
	
	/**
	 * Returns -1 for whichever of the two keys has not been written yet.
	 */
	public static int getFlushScheme(Context context, boolean is_too_high){
		SharedPreferences pref = context.getSharedPreferences("flush_scheme", Context.MODE_PRIVATE);
		if(is_too_high){
			return pref.getInt("too_high", -1);
		}else{
			return pref.getInt("too_low", -1);
		}
	}
	
	public static int getMeasurement(Context context){
		SharedPreferences pref = context.getSharedPreferences("measurement", Context.MODE_PRIVATE);
		return pref.getInt("measurement", 0);
	}
	
	/**
	 * Token and expiry share the "facebook_access_token" file. An unset token reads as null and an
	 * unset expiry as 0L.
	 */
	public static String getFacebookAccessToken(Context context){
		SharedPreferences pref = context.getSharedPreferences("facebook_access_token", Context.MODE_PRIVATE);
		return pref.getString("access_token", null);
	}
	
	public static long getFacebookAccessExpires(Context context){
		SharedPreferences pref = context.getSharedPreferences("facebook_access_token", Context.MODE_PRIVATE);
		return pref.getLong("access_expires", 0);
	}
	
	public static void setFacebookAccessToken(Context context, String token){
		SharedPreferences pref = context.getSharedPreferences("facebook_access_token", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("access_token", token);
		edit.commit();
	}
	
	public static void setFacebookAccessExpires(Context context, long expire){
		SharedPreferences pref = context.getSharedPreferences("facebook_access_token", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong("access_expires", expire);
		edit.commit();
	}
	
	/**
	 * Token and secret live in the "twitter_access_token" file and are written by separate
	 * setters, so a token can be present while its secret is still null, or the reverse.
	 */
	public static String getTwitterAccessToken(Context context){
		SharedPreferences pref = context.getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE);
		return pref.getString("access_token", null);
	}
	
	public static String getTwitterAccessSecret(Context context){
		SharedPreferences pref = context.getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE);
		return pref.getString("access_secret", null);
	}
	
	public static void setTwitterAccessToken(Context context, String token){
		SharedPreferences pref = context.getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("access_token", token);
		edit.commit();
	}
	
	public static void setTwitterAccessSecret(Context context, String secret){
		SharedPreferences pref = context.getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("access_secret", secret);
		edit.commit();
	}
}
