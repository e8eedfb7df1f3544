/*
 * Orders models by String.compareTo on getName(), comparing names char by char by UTF-16 value.
 */
package common.utils;

import com.mivabex.tang.data.ExpressCompanyModel;

import java.util.Comparator;

/**
 * 快递公司按照名称排序
 */
public class PinyinComparator implements Comparator<ExpressCompanyModel> {

	@Override
	public int compare(ExpressCompanyModel o1, ExpressCompanyModel o2) {
		return o1.getName().compareTo(o2.getName());
	}

}
