/*
 * Serves listing chapters, listings, their work contents and characteristics from the listing
 * tables through the query helpers inherited from CommonOperator. Chapter lookups walk the
 * ListType code tree, asking ChapterManager for the code length of the next level. Listing
 * searches run as paged queries whose rows are stamped with the caller's dbCode by
 * fillListingDBDef. The advanced searches build one shared where clause for both the data and
 * count queries, so the paged results and the total always use the same conditions and parameters.
 * Saving validates the number and name before choosing between insert and update.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.comm.util.WordToSpell;
import com.drametia.atom.cost.extend.chapter.ChapterManager;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.pojo.CharacterContent;
import com.drametia.atom.service.pojo.ListType;
import com.drametia.atom.service.pojo.MeasureRule;
import com.drametia.atom.service.pojo.WorkContent;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListCharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.mole.query.h2.handler.ListCharacterHandler;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 清单章节的支持类；
 */
public class ListingOperator extends CommonOperator implements IListingService
{
	/**
	 * 根据上级清单编码查询章节信息；
	 *
	 * @param parentCode
	 * @return
	 */
	@Override
	public List<Chapter> queryChapters(String dbCode, String parentCode)
	{
		// An empty parentCode means the top level, handled by queryRootChapter; otherwise children
		// are codes exactly one level longer that start with the parent code. For example, if the
		// next length for a 2-character parent "01" were 4, this would match "0101" and "0102" but
		// not "010101".
		ChapterManager chapterManager = ChapterManager.getInstance();
		if (StringUtil.isStringEmptyOrNull(parentCode))
		{
			return queryRootChapter(chapterManager);
		}
		int nextLength = chapterManager.getNextLengthOfListing(parentCode.length());
		String sql = "select code as chapterCode,name as chaptername from ListType where length(code)=? and code like ?";
		return queryList(Chapter.class, sql, nextLength, parentCode + "%");
	}

	/**
	 * 根据编码查询对应的章节信息；
	 *
	 * @param chapterCode
	 * @return
	 */
	@Override
	public Chapter queryChapter(String dbCode, String chapterCode)
	{
		// A missing chapter still yields a Chapter object with a default name and no code, so
		// callers get null only for an empty chapterCode.
		if (StringUtil.isStringEmptyOrNull(chapterCode))
		{
			return null;
		}
		String sql = "select code as chapterCode,name as chaptername from ListType where code=?";
		Chapter chapter = query(Chapter.class, sql, chapterCode);
		if (chapter == null)
		{
			chapter = new Chapter();
			chapter.setChapterName("专业分部");
		}
		return chapter;
	}

	/**
	 * 查询根章节；
	 *
	 * @param chapterManager
	 * @return
	 */
	private List<Chapter> queryRootChapter(ChapterManager chapterManager)
	{
		// Length 0 asks ChapterManager for the length of first-level codes, with no prefix filter.
		int nextLength = chapterManager.getNextLengthOfListing(0);
		String sql = "select code as chapterCode,name as chapterName from ListType where length(code)=?";
		return queryList(Chapter.class, sql, nextLength);
	}

	/**
	 * 根据上级的清单编码&nbsp;的前缀查询清单接口；
	 *
	 * @param chapterCode
	 * @param requestPage
	 * @return
	 */
	@Override
	public IResponseDataNPage queryList(String dbCode, String chapterCode, IRequestPage requestPage)
	{
		// The chapter code is used as a prefix, so the page includes listings from the chapter and
		// from all of its sub-chapters.
		if (StringUtil.isStringEmptyOrNull(chapterCode))
		{
			return null;
		}
		String searchSql = "select name ,no as number, ltcode as sectionCode,unit from Listing where ltcode like ? order by no asc";
		String countSql = "select count(*) from Listing where ltcode like ?";
		String queryValue = chapterCode + "%";
		IResponseDataNPage dataNPage = buildPageQuery(ListingDataModel.class, searchSql, countSql).query(requestPage,
				queryValue);
		// Rows do not carry their source library, so dbCode is written onto each returned model
		// after the page is read.
		fillListingDBDef(dbCode, dataNPage);
		return dataNPage;
	}

	public ListingDataModel queryListingDetail(String dbCode, String code)
	{
		// An empty code gives null, but an unknown code gives an empty model with no listingDef
		// and no work contents.
		if (StringUtil.isStringEmptyOrNull(code))
		{
			return null;
		}
		String searchSql = "select name ,no as number, ltcode as sectionCode,unit from Listing where no = ?";
		ListingDataModel model = query(ListingDataModel.class, searchSql, new Object[] { code });
		if (model == null)
		{
			return new ListingDataModel();
		}
		model.setListingDef(dbCode);
		fillListwork(code, model);
		return model;
	}

	private void fillListwork(String code, ListingDataModel model)
	{
		// Work contents are read in ListWork.sno order, and that order is kept in the tuples.
		String workSearchSql = "select W.name,W.code from ListWork L inner join WorkContent W on L.code=W.code where L.no=? order by L.sno";
		List<WorkContent> contents = queryList(WorkContent.class, workSearchSql, new Object[] { code });
		// With no work contents, the model's work-content tuples are left unset rather than set to
		// an empty collection.
		if (CollectionUtil.isEmpty(contents))
		{
			return;
		}
		Tuples<String, Integer> contentList = Tuples.create();
		for (WorkContent content : contents)
		{
			contentList.add(content.getName(), content.getCode());
		}
		model.setListingWorkContentTuples(contentList);
	}

	/**
	 * 根据关键词查询清单；
	 *
	 * @param key
	 * @param requestPage
	 * @return
	 */
	@Override
	public IResponseDataNPage quickQuery(String dbCode, String key, IRequestPage requestPage)
	{
		String searchSql = "select name ,no as number,unit from Listing where no like ? or name like ? or spell like ? order by no asc";
		String countSql = "select count(*) from Listing where	no like ? or name like ? or spell like ?";
		// The same pattern is bound three times, once per placeholder, so a key matches anywhere
		// in the number, the name or the first-letter spell column.
		String queryValue = "%" + Tools.escapeSqlStr(key) + "%";
		IResponseDataNPage dataNPage = buildPageQuery(ListingDataModel.class, searchSql, countSql).query(requestPage,
				queryValue, queryValue, queryValue);
		fillListingDBDef(dbCode, dataNPage);
		return dataNPage;
	}

	/**
	 * 为查询结果填入数据来源库语言；
	 *
	 * @param dbCode
	 * @param dataNPage
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void fillListingDBDef(String dbCode, IResponseDataNPage dataNPage)
	{
		// A non-list payload, such as a null page or other data, is left untouched.
		if (dataNPage == null)
		{
			return;
		}
		Object data = dataNPage.getData();
		if (data == null || !(data instanceof List))
		{
			return;
		}
		List<ListingDataModel> inputs = (List) data;
		for (ListingDataModel listingDataModel : inputs)
		{
			listingDataModel.setListingDef(dbCode);
		}
	}

	/**
	 * 根据清单编号删除清单；
	 *
	 * @param code
	 */
	@Override
	public void removeListing(String dbCode, String code)
	{
		// The child rows in ListWork and ListCharacter are listed before the Listing row in the
		// batch, so links are removed before the listing they point to.
		if (StringUtil.isStringEmptyOrNull(code))
		{
			return;
		}
		String deleteListWorkSql = "delete from ListWork where no=?";
		String deleteListCharacterSql = "delete from ListCharacter where no=?";
		String deleteListingSql = "delete from Listing where no = ?";
		try
		{
			batchUpdate(new String[] { deleteListWorkSql, deleteListCharacterSql, deleteListingSql }, code);
			update(deleteListingSql, code);
		}
		catch (SQLException e)
		{
			throw new RemoteBusinessException("删除出错。");
		}

	}

	/**
	 * 保存清单，isEdit 为 true 时修改，否则新增；
	 *
	 * @param model
	 * @param isEdit
	 */
	@Override
	public void saveListing(String dbCode, ListingDataModel model, boolean isEdit)
	{
		// Both checks run before the isEdit branch, so inserts and edits share the same required
		// fields.
		if (model == null || StringUtil.isStringEmptyOrNull(model.getNumber()))
		{
			throw new RemoteBusinessException("清单编码不能为空");
		}
		if (StringUtil.isStringEmptyOrNull(model.getName()))
		{
			throw new RemoteBusinessException("清单名称不能为空");
		}
		if (isEdit)
		{
			editListing(model);
		}
		else
		{
			createListing(model);
		}
	}

	/**
	 * 新增清单；
	 *
	 * @param model
	 */
	private void createListing(ListingDataModel model)
	{
		String sql = "select name from Listing where no=?";
		// The number is the listing key; an existing row with the same number stops the insert
		// before any write.
		ListingDataModel modelFromDB = query(ListingDataModel.class, sql, model.getNumber());
		if (modelFromDB != null)
		{
			String errorInfo = String.format("清单编码为【%s】的清单已存在，不能新增！", model.getNumber());
			throw new RemoteBusinessException(errorInfo);
		}
		// A null section code skips the check, and the listing is then inserted with a null
		// ltcode.
		checkSectionExist(model.getSectionCode());
		String insertSql = "insert into Listing(no,name,unit,spell,ltcode,version) values(?,?,?,?,?,0)";
		String name = model.getName();
		try
		{
			// The spell column holds the first letters of the name, which quickQuery and the spell
			// field search match against; version always starts at 0.
			update(insertSql, model.getNumber(), name, model.getUnit(), WordToSpell.getFirstLetter(name),
					model.getSectionCode());
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new RemoteBusinessException("新增出错。");
		}
	}

	/**
	 * 校验清单所在的章节编码；
	 *
	 * @param sectionCode
	 */
	private void checkSectionExist(String sectionCode)
	{
		if (sectionCode == null)
		{
			return;
		}
		ListType type = query(ListType.class, "select code from ListType where code=?", sectionCode.trim());
		if (type == null)
		{
			throw new RemoteBusinessException("指定的清单所在章节不存在");
		}
	}

	/**
	 * 编辑/修改清单；
	 *
	 * @param model
	 */
	private void editListing(ListingDataModel model)
	{
		String updateSql = "update Listing set name=?,unit=?,spell=? where no=?";
		String name = model.getName();
		try
		{
			// Only name, unit and spell change; number and section code are kept, and spell is
			// recomputed so spell searches follow the new name.
			update(updateSql, name, model.getUnit(), WordToSpell.getFirstLetter(name), model.getNumber());
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new RemoteBusinessException("新增出错。");
		}
	}

	/**
	 * 根据清单编码查询该清单对应的计量；
	 *
	 * @param code
	 * @return
	 */
	@Override
	public String getMeasureRuleName(String dbCode, String code)
	{
		if (StringUtil.isStringEmptyOrNull(code))
		{
			return null;
		}
		// A listing with no matching measure rule, or an unknown listing number, yields null.
		String sql = "select M.name as name from MeasureRule M inner join Listing L on  M.code=L.mrcode where L.no=?";
		MeasureRule rule = query(MeasureRule.class, sql, code);
		if (rule == null)
		{
			return null;
		}
		return rule.getName();
	}

	@Override
	public List<CharacterDataModel> getCharacterData(String dbCode, String code)
	{
		if (StringUtil.isStringEmptyOrNull(dbCode) || StringUtil.isStringEmptyOrNull(code))
		{
			return null;
		}
		// Characteristics come back in ListCharacter.sno order, and each one then gets its option
		// list.
		String sql = "select c.code,c.name from ListCharacter L inner join Character C on L.code=C.code where L.no=? order by L.sno";
		List<CharacterDataModel> models = queryList(CharacterDataModel.class, sql, code);
		fillCharacterOption(dbCode, models);
		return models;
	}

	/**
	 * 填充特征值选项；
	 *
	 * @param dbCode
	 * @param models
	 */
	private void fillCharacterOption(String dbCode, List<CharacterDataModel> models)
	{
		if (CollectionUtil.isEmpty(models))
		{
			return;
		}
		for (CharacterDataModel model : models)
		{
			// This runs one options query per characteristic; a characteristic with no options
			// gets null, not an empty list.
			model.setOptions(getCharaterOptions(dbCode, model.getCode()));
		}
	}

	@Override
	public List<ListCharacterDataModel> getCharacterData(String dbCode)
	{
		// Reads every listing-to-characteristic pair with no filter; ListCharacterHandler maps the
		// rows, and on SQLException the trace is printed and null is returned.
		String sql = "select l.no as no,c.code as code,c.name as name from ListCharacter L inner join Character C on L.code=C.code";
		List<ListCharacterDataModel> ret = null;
		try
		{
			ret = runner.query(connection, sql, new ListCharacterHandler());
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public List<String> getCharaterOptions(String dbCode, int code)
	{
		// Codes below 1 return null without querying.
		if (code < 1)
		{
			return null;
		}
		String sql = "select charcontent as content from charactercontent where code=?";
		List<CharacterContent> contents = queryList(CharacterContent.class, sql, code);
		if (CollectionUtil.isEmpty(contents))
		{
			return null;
		}
		List<String> result = new ArrayList<>();
		for (CharacterContent content : contents)
		{
			result.add(content.getContent());
		}
		return result;
	}

	@Override
	public DBSwitcher getSwithcer()
	{
		return DBSwitcher.LISTING;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int queryLocation(String dbCode, String chapterCode, String code)
	{
		if (StringUtil.hasEmpty(chapterCode, code))
		{
			return -1;
		}
		// Counts the listings under the chapter prefix whose number sorts before code, which is
		// the zero-based row position of code in the "order by no asc" list that queryList
		// returns. For example, if the chapter holds A, B and C, code C gives 2.
		String countSql = "select count(*) from listing where ltcode like ? and no < ? ";
		int count = -1;
		try
		{
			count = count(countSql, chapterCode + "%", code);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public Chapter getChapterByCode(String dbCode, String code)
	{
		if (StringUtil.isStringEmptyOrNull(code))
		{
			return null;
		}
		String sql = "select code as chapterCode,name as chaptername from ListType where code=?";
		return query(Chapter.class, sql, code);
	}

	/*************** advance query ******************/
	/**
	 * 根据匹配的类型，获取匹配的字样；
	 *
	 * @param matchType
	 * @return
	 */
	private String getMatchNameByMatchType(int matchType)
	{
		// Match type 2 means exact match; every other value uses like with the patterns built by
		// resetKeyArrByMatchType.
		return matchType == 2 ? "=" : "like";
	}

	/**
	 * 高级查询集合；
	 *
	 * @param dbCode
	 * @param key 查询关键词
	 * @param fieldName 查询的字段名称
	 * @param matchType 匹配类型
	 * @param requestPage 分页对象
	 * @return
	 */
	private IResponseDataNPage queryByField(String dbCode, String key, String fieldName, int matchType,
			IRequestPage requestPage)
	{
		if (StringUtil.isStringEmptyOrNull(key))
		{
			return null;
		}
		// Fields are joined with or and keys with and. Because and binds tighter, each field must
		// match all keys. For two keys over all fields the clause reads "no like ? and no like ?
		// or name like ? and name like ? or spell like ? and spell like ?", with six parameters
		// added in the same order.
		String[] splitKeyArr = resetKeyArrByMatchType(matchType, key.trim());
		String matchName = getMatchNameByMatchType(matchType);
		StringBuilder startsql = new StringBuilder();
		startsql.append("select name ,no as number,unit from Listing");
		StringBuilder wheresql = new StringBuilder();
		wheresql.append(" where ");
		// 关键词作为参数传入，与条件中的占位符一一对应
		List<Object> params = new ArrayList<>();
		String[] fields = decideField(fieldName);
		for (int i = 0; i < fields.length; i++)
		{
			String field = fields[i];
			if (i > 0)
			{
				wheresql.append(" or ");
			}
			for (int j = 0; j < splitKeyArr.length; j++)
			{
				if (j > 0)
				{
					wheresql.append(" and ");
				}

				wheresql.append(field).append(' ').append(matchName).append(' ').append('?');
				params.add(splitKeyArr[j]);
			}
		}
		startsql.append(wheresql.toString()).append(" order by no asc");
		// The count query reuses the same where text, so the params array built above fits both
		// statements.
		String countSql = new StringBuilder("select count(*) from Listing ").append(wheresql.toString()).toString();
		IResponseDataNPage dataNPage = buildPageQuery(ListingDataModel.class, startsql.toString(), countSql)
				.query(requestPage, params.toArray());
		fillListingDBDef(dbCode, dataNPage);
		return dataNPage;
	}

	private String[] decideField(String fieldName)
	{
		// These are the display names of the number, name and spell columns; any other value,
		// including null from queryByAllField, searches all three.
		if ("编号".equals(fieldName))
		{
			return new String[] { "no" };
		}
		if ("名称".equals(fieldName))
		{
			return new String[] { "name" };
		}
		if ("首字母".equals(fieldName))
		{
			return new String[] { "spell" };
		}
		return new String[] { "no", "name", "spell" };
	}

	/**
	 * 根据匹配的类型，重置匹配的关键词数组；
	 *
	 * @param matchType
	 * @param key
	 * @return
	 */
	private String[] resetKeyArrByMatchType(int matchType, String key)
	{
		switch (matchType)
		{
			case 1:
				// Prefix match: after escaping, spaces become % and a % is appended, so "ab cd"
				// starts with ab and has cd somewhere after it.
				return new String[] { Tools.escapeSqlStr(key).replace(' ', '%') + '%' };
			case 2:
				// Exact match uses the trimmed key as given, with no escaping and no wildcards.
				return new String[] { key };
			default:
				// Splits on single spaces, so runs of spaces give empty pieces; pieces empty after
				// escaping are dropped, and each remaining one is wrapped as %piece% for a
				// contains match.
				String[] splitArr = key.split(" ");
				List<String> res = new ArrayList<>();
				for (String ss : splitArr)
				{
					String sql = Tools.escapeSqlStr(ss);
					if (StringUtil.isStringEmptyOrNull(sql))
					{
						continue;
					}
					res.add(new StringBuilder("%").append(sql).append("%").toString());
				}
				return res.toArray(new String[0]);
		}
	}

	/**
	 * 全字段查询；
	 *
	 * @param dbCode
	 * @param key
	 * @param matchType
	 * @param requestPage
	 * @return
	 */
	@Override
	public IResponseDataNPage queryByAllField(String dbCode, String key, int matchType, IRequestPage requestPage)
	{
		return queryByField(dbCode, key, null, matchType, requestPage);
	}

	/**
	 * 单字段查询；
	 *
	 * @param dbCode
	 * @param key
	 * @param fieldName
	 * @param matchType
	 * @param requestPage
	 * @return
	 */
	@Override
	public IResponseDataNPage queryBySingleField(String dbCode, String key, String fieldName, int matchType,
			IRequestPage requestPage)
	{
		return queryByField(dbCode, key, fieldName, matchType, requestPage);
	}

}
