/* Stand-in for the host platform's ResManager (kd.bos.dataentity.resource): not the real API, only the members this project calls. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/** Localized texts: the stand-in has one language, so a text is its own translation. */
public class ResManager {

	private ResManager() {
	}

	/** The text; with arguments, "{0}".. placeholders are filled. */
	public static String loadKDString(String text, String key, String project, Object... args) {
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}

	/** Same as {@link #loadKDString(String, String, String, Object...)}. */
	public static String loadResFormat(String pattern, String key, String project, Object... args) {
		return loadKDString(pattern, key, project, args);
	}

	/** Older spelling: text and project only. */
	public static String LoadKDString(String text, String project) {
		return text;
	}
}
