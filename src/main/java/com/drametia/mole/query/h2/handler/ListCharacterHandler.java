/*
 * Converts each row of a result set with columns no, code and name into a ListCharacterDataModel
 * that nests a CharacterDataModel holding the code and name. The code is copied onto both objects,
 * and an empty result set yields an empty list rather than null.
 */
package com.drametia.mole.query.h2.handler;

import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListCharacterDataModel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;

public class ListCharacterHandler implements ResultSetHandler<List<ListCharacterDataModel>> {

	@Override
	public List<ListCharacterDataModel> handle(ResultSet rs) throws SQLException {
		List<ListCharacterDataModel> list = new ArrayList<ListCharacterDataModel>();
		while (rs.next()) {
			String number = rs.getString("no");
			int code = rs.getInt("code");
			String name = rs.getString("name");
			CharacterDataModel cdm = new CharacterDataModel();
			cdm.setCode(code);
			cdm.setName(name);
			ListCharacterDataModel lcd = new ListCharacterDataModel();
			lcd.setNo(number);
			lcd.setCode(code);
			lcd.setCharacterDataModel(cdm);
			list.add(lcd);
		}
		return list;
	}

}
