/*
 * Fills in and checks the query filter for a report form. The org picker only offers the org ids
 * that OrgHelper returns for this entity and app. Before binding, an empty org gets the current
 * org (only if it passes the "10" function check), and empty dates get the current calendar month.
 * After binding, values passed in custom params replace those defaults. verifyQuery rejects a
 * query that lacks an org, business orgs or either date, and beforeQuery adds the app id and, for
 * hyperlink opens, the transaction type and source bill filters.
 */
package kd.macc.cad.report.formplugin;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class BaseLogarithmPlugin extends AbstractReportFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Computed once when listeners are registered and captured by the lambda, so every F7 open
        // filters against this same list.
        List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(),
                this.getView().getFormShowParameter().getAppId());
        BasedataEdit orgInput = (BasedataEdit) this.getControl("org");
        orgInput.addBeforeF7SelectListener(evt -> {
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
                    .getListFilterParameter();
            QFilter qfId = new QFilter("id", "in", orgIds);
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Appends to the list held by the filter parameter, so the id restriction is combined
            // with any filters already present.
            qFilters.add(qfId);
        });
    }

    /**
     * The name of the model's entity type serves as the bill entity key for the org lookup above.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        FilterInfo filter = queryParam.getFilter();
        DynamicObject org =  filter.getDynamicObject("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请选择核算组织。", "BaseLogarithmPlugin_0", "macc-cad-report", new Object[0]));
        }

        DynamicObjectCollection mulbizorg = filter.getDynamicObjectCollection("mulbizorg");
        // An empty selection counts as missing, just like null.
        if (mulbizorg == null || mulbizorg.size() <= 0) {
            throw new KDBizException(ResManager.loadKDString("请选择业务组织。", "BaseLogarithmPlugin_1", "macc-cad-report", new Object[0]));
        }

        Date startdate = filter.getDate("startdate");
        Date enddate = filter.getDate("enddate");
        // Only checks that both dates are present; their order is not checked here.
        if (startdate == null || enddate == null) {
            throw new KDBizException(ResManager.loadKDString("请选择日期范围。", "BaseLogarithmPlugin_2", "macc-cad-report", new Object[0]));
        }

        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Each setter only fills a field that is still empty, so values already in the model are
        // kept.
        this.setOrg();
        this.setDateRange();
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        String appnum = showParameter.getAppId();

        FilterInfo filterInfo = queryParam.getFilter();

        // 常规参数
        if (CadEmptyUtils.isEmpty(filterInfo.getString("appnum"))) {
            // Added only when the filter carries no appnum yet, so a value supplied earlier takes
            // precedence.
            filterInfo.addFilterItem("appnum", appnum, "=");
        }

        // 超链接过滤参数
        Map<String, Object> customParams = showParameter.getCustomParams();
        // Looking up the control first skips forms that have no ishyperlink field; the cast then
        // expects a non-null Boolean.
        if (this.getView().getControl("ishyperlink") != null
                && (boolean) this.getModel().getValue("ishyperlink")) {
            if (customParams.get("transactiontypeid") != null) {
                filterInfo.addFilterItem("transactiontypeid",
                        customParams.get("transactiontypeid"),
                        "=");
                // The source bill filter is added only alongside a transaction type, and its value
                // may be null.
                filterInfo.addFilterItem("sourcebill", customParams.get("sourcebill"),"=");
            }
        }

        queryParam.setFilter(filterInfo);
    }

    @Override
    public void afterBindData(EventObject e) {
        ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // Without an org in custom params nothing is copied, so the defaults from beforeBindData
        // stay.
        if (customParams.get("org") == null) {
            return;
        }
        this.getModel().setValue("org", customParams.get("org"));
        // Whenever an org is passed, the caller is expected to pass mulbizorg as a list of ids.
        List<Long> mulbizorg = (List<Long>) customParams.get("mulbizorg");
        this.getModel().setValue("mulbizorg", mulbizorg.toArray());
        this.getModel().setValue("startdate", customParams.get("startdate"));
        this.getModel().setValue("enddate", customParams.get("enddate"));
        this.getModel().setValue("ishyperlink", customParams.get("ishyperlink"));
    }

    private void setDateRange() {
        // 设置初始日期
        if (this.getModel().getValue("startdate") == null
                && this.getModel().getValue("enddate") == null) {
            Calendar cal_1 = Calendar.getInstance();
            cal_1.add(Calendar.MONTH, 0);
            // The time of day from now is kept; for example, on 15 March the start becomes 1
            // March.
            cal_1.set(Calendar.DAY_OF_MONTH, 1);

            Calendar cal_2 = Calendar.getInstance();
            cal_1.add(Calendar.MONTH, 0);
            // getActualMaximum follows the month's length, so 15 March ends on 31 March and
            // February of a leap year ends on the 29th.
            cal_2.set(Calendar.DAY_OF_MONTH, cal_2.getActualMaximum(Calendar.DAY_OF_MONTH));

            this.getModel().setValue("startdate", cal_1.getTime());
            this.getModel().setValue("enddate", cal_2.getTime());
            this.getView().updateView("daterange");
        }
    }

    private void setOrg() {
        // 设置会计主体
        if (this.getModel().getValue("org") == null) {
            Long orgId = RequestContext.get().getOrgId();

            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");// 是否为会计主体
            // If the current org fails the check, org stays empty and verifyQuery will ask the
            // user to choose one.
            if (!isAccounting) {
                return;
            }

            this.getModel().setValue("org", orgId);
            this.getView().updateView("org");
        }
    }

}
