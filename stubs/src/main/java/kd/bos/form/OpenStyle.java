/* Stand-in for the host platform's OpenStyle (kd.bos.form): not the real API, only the members this project calls. */
package kd.bos.form;

/** Where and how a form opens. */
public class OpenStyle {
	private ShowType showType;
	private String targetKey;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public String getTargetKey() {
		return targetKey;
	}

	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}
}
