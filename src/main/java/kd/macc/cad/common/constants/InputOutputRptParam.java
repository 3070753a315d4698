package kd.macc.cad.common.constants;

import java.io.Serializable;

/**
 * Parameters of the input/output report, built from the filter by InputOutputRptHelper.
 */
public class InputOutputRptParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private String appNum;

	/** Whether detail rows are shown. */
	private boolean isShowDetail;

	public InputOutputRptParam() {
	}

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	public boolean getIsShowDetail() {
		return isShowDetail;
	}

	public void setIsShowDetail(boolean isShowDetail) {
		this.isShowDetail = isShowDetail;
	}
}
