/*
 * Reads and edits the links between a listing, one of its work contents and quotas. Quota lookups
 * choose the link table from the listing library identifier: ListQuota for LISTING08 and
 * LIST13QUOTA for any other value. They filter by listing number, work-content number and the
 * library's list type, then stamp the caller's spec code onto every returned quota. Adding and
 * removing a link touch only the ListQuota link row keyed by listing, quota, work content and list
 * type, never the Quota rows themselves.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.IListingQuotaService;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.support.tools.StringUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * 清单对应的定额支持类；
 */
public class ListingQuotaOperator extends CommonOperator implements IListingQuotaService
{
	/**
	 * 查询清单对应的定额；
	 *
	 * @param def 清单库标识
	 * @param listCode 清单编码
	 * @param wNo 工作内容
	 * @param page 页码
	 * @param rowCount 每页行数，为 -1 时不分页
	 * @return
	 */
	@Override
	public IResponseDataNPage queryQuotaListing(String specCode,String def, String listCode, int wNo, int page, int rowCount)
	{
		// A missing library identifier or listing code gives null rather than an empty page.
		if (StringUtil.hasEmpty(def, listCode))
		{
			return null;
		}
		IListingService.ListingDBDef listingDB = IListingService.ListingDBDef.getListingDBByDef(def);
		RequestPage requestPage = new RequestPage(rowCount, page);
		// A rowCount of -1 passes a null page request, which is the unpaged case described for
		// rowCount.
		if (rowCount == -1)
		{
			requestPage = null;
		}
		String sql = "";
		String countSql = "";
		if (listingDB == IListingService.ListingDBDef.LISTING08)
		{
			sql = "select q.qname as name ,q.qno as number, sectioncode,workcode,unit,congroupno"
					+ " from Quota Q inner join ListQuota L on L.qno = q.qno"
					+ " where L.lno = ? and L.wno=? and L.ltype=?"
					+ " order by Q.sqno";
			countSql = "select count(*) from Quota Q inner join ListQuota L on L.qno = q.qno where L.lno = ?"
					+ " and wno=? and L.ltype=?";
		}
		else
		{
			sql = "select q.qname as name ,q.qno as number, sectioncode,workcode,unit,congroupno"
					+ " from Quota Q inner join LIST13QUOTA L on L.qno = q.qno"
					+ " where L.lno = ? and L.wno=? and L.ltype=?"
					+ " order by Q.sqno";
			countSql = "select count(*) from Quota Q inner join LIST13QUOTA L on L.qno = q.qno where L.lno = ?"
					+ " and wno=? and L.ltype=?";
		}
		// Parameters bind in placeholder order: trimmed listing code, work-content number, then
		// the list type of the resolved library.
		IResponseDataNPage dataNPage = buildPageQuery(QuotaDataModel.class, sql, countSql).query(requestPage, listCode.trim(), wNo,
				listingDB.getListType());
		fillSpecToDataNPage(specCode,dataNPage);
		return dataNPage;
	}

	@SuppressWarnings({ "unchecked" })
	private void fillSpecToDataNPage(String specCode,IResponseDataNPage dataNPage)
	{
		if(dataNPage==null)
		{
			return;
		}
		Object data = dataNPage.getData();
		// Only list payloads are stamped; a null data value also fails this check and is left
		// unchanged.
		if(!(data instanceof List))
		{
			return;
		}
		List<QuotaDataModel> models=(List<QuotaDataModel>) data;
		fillSpecToModels(specCode,models);
	}
	/**
	 * 为定额数据模型添加规格信息；
	 *  
	 * @param specCode
	 * @param models
	 */
	private void fillSpecToModels(String specCode ,List<QuotaDataModel> models)
	{
		if(models==null)
		{
			return;
		}
		for(QuotaDataModel model:models)
		{
			// Every quota model in the page receives the same specCode.
			model.setSpec(specCode);
		}
	}
	
	/**
	 * 清单定额删除操作(这里做的是解除关系的操作)；
	 *
	 * @param def 清单库标识
	 * @param listingCode 清单编码
	 * @param qno 定额编码
	 * @param wNo 清单工作内容
	 */
	@Override
	public void removeListingQuota(String specCode,String def, String listingCode, String qno, int wNo)
	{
		// Missing keys return quietly with no delete; a delete that matches no row also completes
		// without error.
		if (StringUtil.hasEmpty(listingCode, qno, def))
		{
			return;
		}
		String lstDef = IListingService.ListingDBDef.getListTypeByDef(def);
		String deleteSql = "delete from ListQuota where lno=? and qno=? and wno=? and ltype=?";
		try
		{
			update(deleteSql, listingCode.trim(), qno.trim(), wNo, lstDef);
		}
		catch (SQLException e)
		{
			throw new RemoteBusinessException("删除出错。");
		}
	}

	/**
	 * 清单定额增加操作(这里做的是添加关系的操作)；
	 *
	 * @param def 清单库标识
	 * @param listingCode 清单编码
	 * @param qno 定额编码
	 * @param wNo 清单工作内容
	 */
	@Override
	public void createListingQuota(String specCode,String def, String listingCode, String qno, int wNo)
	{
		if (StringUtil.hasEmpty(listingCode, qno, def))
		{
			return;
		}
		String lstDef = IListingService.ListingDBDef.getListTypeByDef(def);
		String countSql = "select count(*) from ListQuota where lno=? and qno=? and wno=? and ltype=?";
		// An existing link with the same four keys is rejected with an error instead of being
		// inserted twice.
		int size=queryNumber(countSql, listingCode, qno, wNo, lstDef);
		if(size<1)
		{
			String insertSql = "insert into ListQuota(lno,qno,wno,ltype) values(?,?,?,?)";
			try
			{
				update(insertSql, listingCode.trim(), qno.trim(), wNo, lstDef);
			}
			catch (SQLException e)
			{
				throw new RemoteBusinessException("更新出错。");
			}
		}
		else
		{
			throw new RemoteBusinessException("该条清单下已有相同编号的定额，无需添加。");
		}
	}

	@Override
	public DBSwitcher getSwithcer()
	{
		return DBSwitcher.QUOTA;
	}

}
