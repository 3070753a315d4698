/* Stand-in for the host platform's ReportColumn (kd.bos.entity.report): not the real API, only the members this project calls. */
package kd.bos.entity.report;

/** A report grid column and how it shows its values. */
public class ReportColumn extends AbstractReportColumn {
	private static final long serialVersionUID = 1L;

	private String fieldType;
	private int scale;
	private boolean hide;
	private boolean zeroShow;
	private boolean noDisplayScaleZero;
	private boolean hideSingleColumnRow;
	private boolean freeze;
	private boolean hyperlink;
	private String currencyField;
	private String measureUnitField;

	/** Kind of value, e.g. "text", "decimal", "amount", "qty", "date", "basedata". */
	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	/** Whether zero values are shown (else the cell is blank). */
	public boolean isZeroShow() {
		return zeroShow;
	}

	public void setZeroShow(boolean zeroShow) {
		this.zeroShow = zeroShow;
	}

	/** Whether trailing zeros of decimals are dropped. */
	public boolean isNoDisplayScaleZero() {
		return noDisplayScaleZero;
	}

	public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
		this.noDisplayScaleZero = noDisplayScaleZero;
	}

	public boolean isHideSingleColumnRow() {
		return hideSingleColumnRow;
	}

	public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
		this.hideSingleColumnRow = hideSingleColumnRow;
	}

	public boolean isFreeze() {
		return freeze;
	}

	public void setFreeze(boolean freeze) {
		this.freeze = freeze;
	}

	public boolean isHyperlink() {
		return hyperlink;
	}

	public void setHyperlink(boolean hyperlink) {
		this.hyperlink = hyperlink;
	}

	/** Field holding the currency that sets an amount's scale. */
	public String getCurrencyField() {
		return currencyField;
	}

	public void setCurrencyField(String currencyField) {
		this.currencyField = currencyField;
	}

	/** Field holding the unit that sets a quantity's scale. */
	public String getMeasureUnitField() {
		return measureUnitField;
	}

	public void setMeasureUnitField(String measureUnitField) {
		this.measureUnitField = measureUnitField;
	}
}
