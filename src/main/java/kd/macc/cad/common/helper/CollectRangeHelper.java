package kd.macc.cad.common.helper;

import kd.macc.cad.common.constants.LogarithmParam;

/**
 * Collection range of a collection data package.
 */
public class CollectRangeHelper {

	private CollectRangeHelper() {
	}

	/** True when the collection range of the collection entity includes the business entity. */
	public static boolean checkContainsEntity(LogarithmParam param, String collectEntity, String bizEntity) {
		throw new UnsupportedOperationException("CollectRangeHelper.checkContainsEntity: not yet implemented (issue 6)");
	}
}
