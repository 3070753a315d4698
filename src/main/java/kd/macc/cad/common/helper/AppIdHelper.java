package kd.macc.cad.common.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * The app number (sca, aca, eca, ...) of the app a form was opened in.
 */
public class AppIdHelper {

	private AppIdHelper() {
	}

	/**
	 * The app number of the view's app, lower-case; an empty string (never null) when the view
	 * was opened without an app.
	 */
	public static String getCurAppNum(IFormView view) {
		String appNum = appNumOf(view);
		return appNum == null ? "" : appNum;
	}

	/** As {@link #getCurAppNum(IFormView)}, but "sca" when the view has no app. */
	public static String getCurAppNumAndDefaultSca(IFormView view) {
		String appNum = appNumOf(view);
		return appNum == null ? "sca" : appNum;
	}

	private static String appNumOf(IFormView view) {
		FormShowParameter param = view == null ? null : view.getFormShowParameter();
		String appId = param == null ? null : param.getAppId();
		// A blank app id counts the same as no app.
		if (appId == null || appId.trim().isEmpty()) {
			return null;
		}
		// Trimmed and lower-cased, so " SCA " gives "sca", the form that cost-type appnum filters
		// compare against.
		return appId.trim().toLowerCase();
	}
}
