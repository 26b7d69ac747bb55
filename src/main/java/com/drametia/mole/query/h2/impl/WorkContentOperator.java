/*
 * Implements the work content service as SQL over two tables, Workcontent (code, name) and the
 * Listwork link rows (no, code, sno), using the query, update and paging helpers inherited from
 * CommonOperator. Listing-side methods read, append and remove the links of one listing, while the
 * remaining methods search, edit, create and delete the contents themselves. SQLExceptions from
 * writes are printed and rethrown as RemoteBusinessException so callers get a message instead. The
 * operator needs a connection set beforehand, which CommonServiceProxy does after choosing a
 * database from the DBSwitcher returned at the end of this class.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.IWorkContentService;
import com.drametia.atom.service.pojo.ListWork;
import com.drametia.atom.service.pojo.WorkContent;
import com.drametia.atom.transfer.listing.model.WorkContentDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WorkContentOperator extends CommonOperator implements IWorkContentService{

	@Override
	public List<String> getListingWContents(String dbCode, String listingNo) {
		// A null or blank listing number gives null rather than an empty list, and so does a
		// listing with no linked contents.
		if(StringUtil.isStringEmptyOrNull(listingNo))
			return null;
		
		// The join by code keeps only contents linked to this listing, and the listing number is
		// trimmed before binding.
		String sql="select W.name from Workcontent W inner join Listwork L on W.code =L.code where L.no=? ";
		List<WorkContent> contents=queryList(WorkContent.class, sql, listingNo.trim());
		
		if(CollectionUtil.isEmpty(contents))
			return null;
		
		List<String> list=new ArrayList<String>();
		
		for(WorkContent workContent:contents)
			list.add(workContent.getName());
		
		
		return list;
	}
	
	@Override
	public void createListingWContent(String dbCode, String listingNo, int workContentCode) {
		if(StringUtil.isStringEmptyOrNull(listingNo))
			return;
		
		// The listing must exist in the Listing table, so a count of 0 is rejected before anything
		// is read or written.
		int listingNum=this.getListingCount(listingNo);
		
		if(listingNum<1)
			throw new RemoteBusinessException("清单不存在。");
		
		WorkContent workContent=this.getWorkContent(workContentCode);
		if(workContent==null)
			throw new RemoteBusinessException("工程内容不存在。");
		
		
		// Ordering by sno ascending puts the highest sequence last, and the alias maps sno onto
		// ListWork's sequence property.
		String sql="select no,code,sno as sequence from ListWork where no=? order by sno asc";
		
		List<ListWork> listWorks=queryList(ListWork.class, sql, listingNo);
		
		int seq=1;
		
		if(!CollectionUtil.isEmpty(listWorks)){
			// A content already linked to this listing is refused instead of being inserted twice.
			for(ListWork obj:listWorks)
				if(obj.getCode()==workContentCode)
					throw new RemoteBusinessException("该条清单中已存在相同工程内容，无需添加。");
			
			// The new row goes after the last one, so existing sequences 1, 2 and 5 give 6, while
			// a listing with no links keeps seq at 1.
			seq=listWorks.get(listWorks.size()-1).getSequence()+1;
		}
		
		// New link rows start at version 0.
		String insertSql="insert into ListWork(no,code,sno,version) values(?,?,?,0)";
		try {
			this.update(insertSql, listingNo,workContentCode,seq);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RemoteBusinessException("更新出错。");		}
		
	}
	
	private WorkContent getWorkContent(int code){
		String sql="select code,name from workcontent where code=?";
		return query(WorkContent.class, sql, code);
	}
	
	private int getListingCount(String listingNo){
		String sql="select count(*) from Listing where no =?";
		return queryNumber(sql, listingNo);
	}
	
	
	@Override
	public void removeListingWContent(String dbCode, String listingNo, int workContentCode) {
		if(StringUtil.isStringEmptyOrNull(listingNo))
			return;
		// Removes only the row pairing this listing with this content code.
		String deleteSql="delete from Listwork where no=? and code=?";
		
		try {
			this.update(deleteSql,  listingNo.trim(),workContentCode);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RemoteBusinessException("删除出错。");
		}
	}

	@Override
	public IResponseDataNPage queryWorkContents(String dbCode, IRequestPage requestPage) {
		// Passing a null name makes selectWorkContents return the unfiltered page.
		return this.selectWorkContents(dbCode, null, requestPage);
	}

	@Override
	public IResponseDataNPage selectWorkContents(String dbCode, String name, IRequestPage requestPage) {
		if(StringUtil.isStringEmptyOrNull(name))
			return getWorkcontents(requestPage);
		
		// The escaped text is wrapped for a contains match, so "abc" becomes "%abc%".
		StringBuilder searchVal = new StringBuilder("%");
		searchVal.append(Tools.escapeSqlStr(name));
		searchVal.append("%");
		String queryValue=searchVal.toString();
		
		// All-digit input such as "12" also matches codes, binding "%12%" against both name and
		// code.
		if(name.matches("\\d+")){
			return queryRuleByNameOrCode(requestPage, queryValue);
		}
		
		String searchSql="select * from Workcontent where name like ?";
		String countSql="select count(*) from Workcontent where name like ?";
		
		// The same bound value feeds both the row query and the count query of the page.
		return buildPageQuery(WorkContentDataModel.class, searchSql, countSql).query(requestPage,queryValue);
		
	}

	private IResponseDataNPage getWorkcontents(IRequestPage requestPage) {
		String searchSql="select code,name from Workcontent";
		String countSql="select count(*) from Workcontent";	
		return buildPageQuery(WorkContentDataModel.class, searchSql, countSql).query(requestPage);
	}

	private IResponseDataNPage queryRuleByNameOrCode(IRequestPage requestPage, String queryValue) {

		// The value is bound twice, once per placeholder, in each of the two queries.
		String searchSql="select code,name from Workcontent where name like ? or  code like ?";
		String countSql="select count(*) from Workcontent where name like ? or  code like ?";
		
		return buildPageQuery(WorkContentDataModel.class, searchSql, countSql).query(requestPage,queryValue,queryValue);
		
	}

	@Override
	public void saveWorkContent(String dbCode, WorkContentDataModel model) {
		
		// A null model or blank name is rejected, and model.getCode() picks the row whose name is
		// replaced.
		if(model==null||StringUtil.isStringEmptyOrNull(model.getName()))
			throw new RemoteBusinessException("工程内容名称不允许为空。");
		
		String updateSql="update Workcontent set name=? where code=?";
		try {
			this.update(updateSql,model.getName(),model.getCode());
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RemoteBusinessException("保存出错。");
		}
		
	}

	@Override
	public void removeWorkContent(String dbCode, int code) {
		
		// Deletion is refused while any link row references this code, and the message reports how
		// many links exist and the listing number of the first one.
		String sql="select no from Listwork where code=?";
		List<ListWork> listWorks=this.queryList(ListWork.class, sql, code);
		
		if(!CollectionUtil.isEmpty(listWorks)){
			throw new RemoteBusinessException(new StringBuilder().append("这条工程内容正在被").append(listWorks.size()).append("条清单(").append(listWorks.get(0).getNo()).append("等)引用，无法删除。").toString());
		}
		
		String deleteSql="delete from Workcontent where code = ?";
		try {
			this.update(deleteSql, code);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RemoteBusinessException("删除出错。");
		}
	}

	@Override
	public int createWorkContent(String dbCode, WorkContentDataModel model) {
		
		if(model==null||StringUtil.isStringEmptyOrNull(model.getName()))
			throw new RemoteBusinessException("工作内容不允许为空。");
		
		// The new code is one above the current maximum, so a maximum of 41 gives 42, which is
		// returned after the trimmed name is inserted.
		String getMaxCodeSql="select max(code) from Workcontent";
		
		int maxCode=this.queryNumber(getMaxCodeSql);
		
		int newCode=maxCode+1;
		
		String insertSql="insert into WorkContent(code,name,version) values(?,?,0)";
		
		try {
			this.update(insertSql, newCode,model.getName().trim());
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RemoteBusinessException("保存出错。");
		}
		return newCode;
	}

	@Override
	public DBSwitcher getSwithcer() {
		return DBSwitcher.LISTING;
	}
}
