package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Set;

/**
 * Configured codes of materials.
 */
public class ConfigTrackHelper {

	private ConfigTrackHelper() {
	}

	/** The ids of the configured codes (bd_configuredcode) of the materials. */
	public static List<Object> getConfigCodeIdsByMaterial(Set<Long> materialIds) {
		throw new UnsupportedOperationException("ConfigTrackHelper.getConfigCodeIdsByMaterial: not yet implemented (issue 3)");
	}
}
