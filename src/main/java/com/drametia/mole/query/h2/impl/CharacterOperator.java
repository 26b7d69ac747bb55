/*
 * Implements the character service over the connection inherited from CommonOperator. Characters
 * are stored in Character, their text values in CharacterContent keyed by the character code, and
 * links to listings in ListCharacter keyed by no and code. Paged reads go through buildPageQuery
 * and then fillCharacterOption, which attaches each returned character's content values as its
 * options. Writes go through update or batchUpdate, each committing its own transaction, and SQL
 * failures are rethrown as RemoteBusinessException.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.ICharacterService;
import com.drametia.atom.service.pojo.CharacterContent;
import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CharacterOperator extends CommonOperator implements ICharacterService {

    /**
     * The page runner appends limit and offset to searchSql, and countSql supplies the total.
     */
    public IResponseDataNPage queryCharaterList(IRequestPage requestPage) {
        String searchSql = "select code,name from character";
        String countSql = "select count(*) from character";
        IResponseDataNPage dataNPage = buildPageQuery(CharacterDataModel.class, searchSql, countSql).query(requestPage);
        fillCharacterOption(dataNPage);
        return dataNPage;
    }

    /**
     * A null page, which the page runner returns after catching an SQLException, is skipped;
     * otherwise the page data is taken to be the CharacterDataModel rows built by buildPageQuery.
     */
    private void fillCharacterOption(IResponseDataNPage dataNPage) {
        if (dataNPage == null) {
            return;
        }
        List<CharacterDataModel> models = (List<CharacterDataModel>) dataNPage.getData();
        fillCharacterOption(models);
    }

    /**
     * Runs one getCharaterOptions query per model, so a page of 20 characters costs 20 more
     * queries; an empty or null list is skipped.
     */
    private void fillCharacterOption(List<CharacterDataModel> models) {
        if (CollectionUtil.isEmpty(models)) {
            return;
        }
        for (CharacterDataModel model : models) {
            model.setOptions(getCharaterOptions(model.getCode()));
        }
    }

    /**
     * The charcontent column is aliased to content so the bean handler fills
     * CharacterContent.content. A code below 1, or a character without content rows, yields null
     * rather than an empty list.
     */
    private List<String> getCharaterOptions(int code) {
        if (code < 1) {
            return null;
        }
        String sql = "select charcontent as content from charactercontent where code=?";
        List<CharacterContent> contents = queryList(CharacterContent.class, sql, code);
        if (CollectionUtil.isEmpty(contents)) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (CharacterContent content : contents) {
            result.add(content.getContent());
        }
        return result;
    }

    /**
     * A null or empty keyword falls back to the unfiltered list. Otherwise the escaped keyword is
     * wrapped in % on both sides and bound as a LIKE pattern. A digits-only keyword such as 12
     * matches name or code, while any other keyword, such as a12, matches name only.
     */
    public IResponseDataNPage quickQueryCharaterList(IRequestPage requestPage, String keyTxt) {
        if (StringUtil.isStringEmptyOrNull(keyTxt)) {
            return queryCharaterList(requestPage);
        }
        String queryValue = new StringBuilder("%").append(Tools.escapeSqlStr(keyTxt)).append("%").toString();
        IResponseDataNPage page = null;
        if (keyTxt.matches("\\d+")) {
            page = queryCharacterByNameOrCode(requestPage, queryValue);
        } else {
            String searchSql = "select * from Character where name like ?";
            String countSql = "select count(*) from Character where name like ?";
            page = buildPageQuery(CharacterDataModel.class, searchSql, countSql).query(requestPage, queryValue);
        }
        fillCharacterOption(page);
        return page;
    }

    /**
     * The same pattern is bound twice, once for each placeholder, in both the search query and the
     * count query.
     */
    private IResponseDataNPage queryCharacterByNameOrCode(IRequestPage requestPage, String queryValue) {
        String searchSql = "select code,name from Character where name like ? or  code like ?";
        String countSql = "select count(*) from Character where name like ? or  code like ?";
        return buildPageQuery(CharacterDataModel.class, searchSql, countSql).query(requestPage, queryValue, queryValue);
    }

    /**
     * The new code is the current maximum plus one, so with codes 3 and 7 present the new row gets
     * 8. On an empty table max returns null, queryNumber turns that into 0, and the first code is
     * 1. The name is trimmed and the version starts at 0.
     */
    public int createCharacter(CharacterDataModel model) {
        if (model == null || StringUtil.isStringEmptyOrNull(model.getName())) {
            throw new RemoteBusinessException("特征名称不能为空。");
        }
        int maxCode = queryNumber("select max(code) from Character");
        int newCode = maxCode + 1;
        String insertSql = "insert into Character(code,name,version) values(?,?,0)";
        try {
            update(insertSql, newCode, model.getName().trim());
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteBusinessException("新增出错。");
        }
        return newCode;
    }

    /**
     * Unlike createCharacter, a null model or empty name is ignored without an error; an unknown
     * code updates no rows.
     */
    public void saveCharacter(CharacterDataModel model) {
        if (model == null || StringUtil.isStringEmptyOrNull(model.getName())) {
            return;
        }
        String updateSql = "update Character set name=? where code=?";
        try {
            update(updateSql, model.getName(), model.getCode());
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteBusinessException("保存出错。");
        }

    }

    /**
     * Deletion is refused while any ListCharacter row still references the code, and the message
     * reports how many rows do. Otherwise both deletes run with the same code parameter in one
     * batchUpdate transaction, content rows first, so both tables change or, on failure, neither
     * does.
     */
    public void removeCharacter(int code) {
        int size = queryNumber("select count(*) from ListCharacter where code=?", code);
        if (size > 0) {
            throw new RemoteBusinessException(new StringBuilder("编号为")
                    .append(code).append("的项目特征，正在被")
                    .append(size).append("条清单使用，无法删除。").toString());
        }
        String deleteContent = "delete from CharacterContent where code=?";
        String deleteCharater = "delete from Character where code=?";
        try {
            batchUpdate(new String[] { deleteContent, deleteCharater }, code);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteBusinessException("删除出错。");
        }
    }

    /**
     * The checks run in this order, and any failure throws before the insert: the value is not
     * empty, the trimmed value is not already stored for this code, and the Character row exists.
     */
    public void createCharacterContent(int code, String content) {
        if (StringUtil.isStringEmptyOrNull(content)) {
            throw new RemoteBusinessException("项目特征值不能为空");
        }
        String findSql = "select count(*) from CharacterContent where code=? and charcontent=?";
        int size = queryNumber(findSql, code, content.trim());
        if (size > 0) {
            throw new RemoteBusinessException(new StringBuilder("当前项目特征下已存在一个名为“").append(content)
                    .append("”的项目特征值，请修改名称").toString());
        }
        String findCharaterSql = "select code,name from Character where code=?";
        com.drametia.atom.service.pojo.Character character = query(com.drametia.atom.service.pojo.Character.class,
                findCharaterSql, code);
        if (character == null) {
            throw new RemoteBusinessException("项目特征不存在，不能添加项目特征值。");
        }

        String insertSql = "insert into CharacterContent(code,charcontent,version) values(?,?,0)";
        try {
            update(insertSql, code, content.trim());
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteBusinessException("新增出错。");
        }

    }

    /**
     * An empty old value makes this a no-op, while an empty new value is rejected. Rows are
     * matched on code plus the trimmed old text, so a value that no longer exists updates zero
     * rows without an error.
     */
    public void saveCharacterContent(int characterCode, String oldContent, String newContent) {
        if (StringUtil.isStringEmptyOrNull(oldContent)) {
            return;
        }
        if (StringUtil.isStringEmptyOrNull(newContent)) {
            throw new RemoteBusinessException("项目特征值不允许为空");
        }
        String updateSql = "update Charactercontent set charcontent=? where code=? and charcontent=?";
        try {
            update(updateSql, newContent.trim(), characterCode, oldContent.trim());
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteBusinessException("保存出错。");
        }
    }

    /**
     * Empty content does nothing, and deleting a value that is not stored affects no rows and
     * raises nothing.
     */
    public void removeCharacterContent(int characterCode, String content) {
        if (StringUtil.isStringEmptyOrNull(content)) {
            return;
        }
        String deleteSql = "delete from Charactercontent where code=? and charcontent=?";
        try {
            update(deleteSql, characterCode, content.trim());
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteBusinessException("删除出错。");
        }
    }

    /**
     * The listing number is trimmed before the checks. The listing, the character and the absence
     * of an existing link are then verified in that order, each check throwing
     * RemoteBusinessException, before the single insert.
     */
    public void createListCharacter(String listingNo, int characterCode) {
        if (StringUtil.isStringEmptyOrNull(listingNo)) {
            return;
        }
        String number = listingNo.trim();
        checkListingExist(number);
        checkCharacterExist(characterCode);
        checkListCharacterExist(characterCode, number);

        String insertSql = "insert into ListCharacter(no,code) values(?,?)";
        try {
            update(insertSql, number, characterCode);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteBusinessException("保存出错。");
        }
    }

    private void checkCharacterExist(int code) {
        int characterSize = queryNumber("select count(*) from Character where code=?", code);
        if (characterSize < 1) {
            throw new RemoteBusinessException("项目特征不存在，无法添加。");
        }
    }

    /**
     * Prevents a second ListCharacter row for the same listing number and character code.
     */
    private void checkListCharacterExist(int characterCode, String number) {
        int characterSize = queryNumber("select count(*) from ListCharacter where no=? and code=?", number, characterCode);
        if (characterSize > 0) {
            throw new RemoteBusinessException("该清单中已有相同项目特征，无需添加。");
        }
    }

    private void checkListingExist(String number) {
        int listingSize = queryNumber("select count(*) from Listing where no=?", number);
        if (listingSize < 1) {
            throw new RemoteBusinessException("清单不存在。");
        }
    }

    /**
     * An empty listing number does nothing, and a link that does not exist is removed without an
     * error.
     */
    public void removeListCharacter(String listingNo, int characterCode) {
        if (StringUtil.isStringEmptyOrNull(listingNo)) {
            return;
        }
        String deleteSql = "delete from ListCharacter where no=? and code=?";
        try {
            update(deleteSql, listingNo.trim(), characterCode);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteBusinessException("删除出错。");
        }
    }

    /**
     * Replaces the NONE value that CommonOperator returns.
     */
    @Override
    public DBSwitcher getSwithcer() {
        return DBSwitcher.LISTING;
    }

}
