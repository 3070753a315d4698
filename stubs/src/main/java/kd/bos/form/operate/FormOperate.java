/* Stand-in for the host platform's FormOperate (kd.bos.form.operate): not the real API, only the members this project calls. */
package kd.bos.form.operate;

/** An operation of a form. */
public class FormOperate {
	private final String operateKey;

	public FormOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
