/* Stand-in for the host platform's ORMImpl (kd.bos.orm.impl): not the real API, only the members this project calls. */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/** The ORM over the in-memory {@link DataStore}. */
public class ORMImpl implements ORM {

	@Override
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top,
			Object distinct) {
		return DataStore.get().queryDataSet(entityName, selectFields, filters, orderBy, top);
	}
}
