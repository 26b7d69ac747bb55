/*
 * Shared JDBC base for the operators: every query and update runs through the runner field against
 * the connection field, and setConnection must supply that connection before any other call. Reads
 * map rows to beans, scalars or tuples and mostly catch SQLException, returning null, 0, an empty
 * string or the collection built so far. Each write turns auto-commit off and commits or rolls
 * back on its own. The inner classes PageQueryRunner and BatchExecutor use the same connection and
 * runner to add paging and multi-statement transactions.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.mole.query.ResponseDataNPageBuilder;
import com.drametia.mole.query.comm.IConnectionOperator;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

public class CommonOperator implements IConnectionOperator {
	protected Connection connection;

	protected QueryRunner runner = new QueryRunner();

	@Override
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Pairs a search query with its count query for one bean type. The search query gets limit and
	 * offset placeholders appended, filled after the caller's parameters; the count query runs
	 * with the caller's parameters alone.
	 */
	public class PageQueryRunner {
		private Class<?> type;
		private final String pagination = " limit ? offset ?";

		private String searchSql;
		private String countSql;

		private PageQueryRunner(Class<?> type, String searchSql, String countSql) {
			this.type = type;
			this.searchSql = searchSql;
			this.countSql = countSql;
		}

		public IResponseDataNPage query(IRequestPage page, Object... params) {
			return query(type, page, params);
		}

		/**
		 * Any SQLException from the search or the count is printed, and the method then returns
		 * null instead of a page.
		 */
		private <T> IResponseDataNPage query(Class<T> type, IRequestPage page, Object... params) {
			IResponseDataNPage dataNPage = null;
			try {
				List<T> models = queryList(type, searchSql + pagination, transParams(page, params));
				int totalCount = count(countSql, params);
				dataNPage = ResponseDataNPageBuilder.buildResponseDataNPage(page, models, totalCount);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return dataNPage;
		}

		/**
		 * Appends the limit and offset after the caller's parameters. For page 3 with page size 20
		 * and one LIKE pattern the result is {pattern, 20, 40}. With no extra arguments, varargs
		 * passes an empty array and the result is {20, 40}; the null branch covers an explicit
		 * null.
		 */
		private Object[] transParams(IRequestPage page, Object... params) {
			if (params == null) {
				return new Object[] { getLimit(page), getOffset(page) };
			}
			int origLength = params.length;
			Object[] newParams = new Object[origLength + 2];
			for (int i = 0; i < origLength; i++) {
				newParams[i] = params[i];
			}
			newParams[origLength] = getLimit(page);
			newParams[origLength + 1] = getOffset(page);
			return newParams;
		}

	}

	/**
	 * Collects statement and parameter pairs through add, and execute runs them in the order added
	 * within one transaction. Any SQLException or RemoteBusinessException rolls everything back
	 * and is rethrown, and auto-commit stays off afterwards.
	 */
	public class BatchExecutor {
		private Tuples<String, Object[]> tuples = Tuples.create();

		private BatchExecutor() {
		}

		public void add(String sql, Object... params) {
			tuples.add(sql, params);
		}

		public void execute() throws SQLException {
			connection.setAutoCommit(false);
			try {
				for (Tuple<String, Object[]> tuple : tuples) {
					runner.update(connection, tuple.left(), tuple.right());
				}
				connection.commit();
			} catch (SQLException e) {
				connection.rollback();
				throw e;
			} catch (RemoteBusinessException e) {
				connection.rollback();
				throw e;
			}
		}
	}

	/**
	 * 记录数
	 * 
	 * @param sql
	 * @param params
	 * @return
	 */
	protected int count(String sql, Object... params) throws SQLException {
		// Unlike queryNumber, errors propagate to the caller. A null or non-numeric first column
		// becomes 0.
		ScalarHandler rsh = new ScalarHandler(1);
		Object result = runner.query(connection, sql, rsh, params);
		if (result instanceof Number) {
			return ((Number) result).intValue();
		} else {
			return 0;
		}
	}

	/**
	 * 查询数字类型单个结果
	 * 
	 * @param sql
	 * @param params
	 * @return
	 */
	public int queryNumber(String sql, Object... params) {
		// Reads the first column of the first row. A failed query is printed and, like a null or
		// non-numeric value, yields 0; on an empty table, max gives null and therefore 0.
		ScalarHandler rsh = new ScalarHandler(1);
		Object result = null;
		try {
			result = runner.query(connection, sql, rsh, params);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (result instanceof Number) {
			return ((Number) result).intValue();
		} else {
			return 0;
		}
	}

	public String queryStringr(String sql, Object... params) {
		ScalarHandler rsh = new ScalarHandler(1);
		Object result = null;
		try {
			result = runner.query(connection, sql, rsh, params);
		} catch (SQLException e) {
			System.out.println(e.getLocalizedMessage());
		}
		if (result instanceof String) {
			return (String) result;
		} else {
			return "";
		}
	}

	/**
	 * 查询单个结果集
	 * 
	 * @param sql
	 * @param type
	 * @param params
	 * @return
	 */
	public <T> List<T> querySimpleTypeList(Class<T> type, String sql, Object... params) {
		// Only rows whose first column is an instance of type are kept, so for Integer.class a
		// value returned as Long is skipped. After a failure, the rows collected up to that point
		// are returned.
		List<T> list = new ArrayList<T>();
		Object object;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = connection.prepareStatement(sql);
			int index = 1;
			for (Object param : params) {
				st.setObject(index++, param);
			}
			rs = st.executeQuery();
			while (rs.next()) {
				object = rs.getObject(1);
				if (type.isInstance(object)) {
					list.add((T) object);
				}
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DbUtils.closeQuietly(st);
			DbUtils.closeQuietly(rs);
		}
		return list;
	}

	/**
	 * Builds one tuple per row from the first two columns, cast to T and E without a check; after
	 * a failure, the tuples read up to that point are returned.
	 */
	public <T, E> Tuples queryTuples(String sql, Object... params) {
		Tuples<T, E> tuples = new Tuples<T, E>();

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = connection.prepareStatement(sql);
			int index = 1;
			for (Object param : params) {
				st.setObject(index++, param);
			}
			rs = st.executeQuery();
			while (rs.next()) {
				tuples.add((T) rs.getObject(1), (E) rs.getObject(2));
			}
			return tuples;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DbUtils.closeQuietly(st);
			DbUtils.closeQuietly(rs);
		}
		return tuples;
	}

	/**
	 * A null page gives a limit of 0.
	 */
	protected int getLimit(IRequestPage page) {
		int maxResults = 0;
		if (page != null) {
			maxResults = page.getPageSize();
		}
		return maxResults;
	}

	/**
	 * The offset is (currentPage - 1) * pageSize, so page 1 starts at 0 and page 4 with size 10
	 * starts at 30; a null page gives 0.
	 */
	protected int getOffset(IRequestPage page) {
		int firstResult = 0;
		if (page != null) {
			firstResult = (page.getCurrentPage() - 1) * page.getPageSize();
		}
		if (firstResult < 0) {
			firstResult = 1;
		}
		return firstResult;
	}

	/**
	 * 查询单条数据对象
	 * 
	 * @param type
	 *            对象类型
	 * @param sql
	 *            查询语句
	 * @param params
	 *            传递参数
	 * @return
	 */
	public <T> T query(Class<T> type, String sql, Object... params) {
		// BeanHandler maps the first row to a bean of the given type; the result is null when
		// there is no row or the query fails.
		T ret = null;
		try {
			ret = runner.query(connection, sql, getBeanHandler(type), params);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 查询多条数据
	 * 
	 * @param type
	 * @param sql
	 * @param params
	 * @return
	 */
	public <T> List<T> queryList(Class<T> type, String sql, Object... params) {
		List<T> ret = null;
		try {

			// BeanListHandler matches column labels to property names, which is why callers alias
			// their columns. On failure the error is printed and null is returned, not an empty
			// list.
			ret = runner.query(connection, sql, getListHandler(type), params);
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println(connection);
		}
		return ret;
	}

	protected <T> ResultSetHandler<T> getBeanHandler(Class<T> type) {
		return new BeanHandler(type);
	}

	protected <T> ResultSetHandler<List<T>> getListHandler(Class<T> type) {
		return new BeanListHandler(type);
	}

	public <T> PageQueryRunner buildPageQuery(Class<T> type, String searchSql, String countSql) {
		return new PageQueryRunner(type, searchSql, countSql);
	}

	/**
	 * JDBC手工事务
	 * 
	 * @param sql
	 * @param params
	 * @return
	 */
	public int update(String sql, Object... params) throws SQLException {
		int result = 0;
		// Each call is its own transaction: the single statement is committed, or on SQLException
		// or RemoteBusinessException rolled back and rethrown. Auto-commit is not switched back
		// on.
		connection.setAutoCommit(false);
		try {
			result = runner.update(connection, sql, params);
			connection.commit();
		} catch (SQLException e) {
			connection.rollback();
			throw e;
		} catch (RemoteBusinessException e) {
			connection.rollback();
			throw e;
		}
		return result;
	}

	/**
	 * Every statement receives the same parameter array, so all of them must have matching
	 * placeholders, as the two deletes in removeCharacter do; they commit together or roll back
	 * together.
	 */
	public void batchUpdate(String[] sqls, Object... params) throws SQLException {
		connection.setAutoCommit(false);
		try {
			for (String sql : sqls) {
				runner.update(connection, sql, params);
			}
			connection.commit();
		} catch (SQLException e) {
			connection.rollback();
			throw e;
		} catch (RemoteBusinessException e) {
			connection.rollback();
			throw e;
		}
	}

	public BatchExecutor batchExecutor() {
		return new BatchExecutor();
	}

	public DBSwitcher getSwithcer() {
		return DBSwitcher.NONE;
	}

	/**
	 * Prints the stack trace on failure; a missing or non-string value yields an empty string.
	 */
	public String queryString(String sql, Object... params) {
		ScalarHandler rsh = new ScalarHandler(1);
		Object result = null;
		try {
			result = runner.query(connection, sql, rsh, params);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (result instanceof String) {
			return ((String) result);
		}
		return "";
	}

	/**
	 * 查找数据库表中是否包含某一字段
	 * 
	 * @param tbName
	 *            表名
	 * @param colName
	 *            字段名
	 * @return true：存在此字段 false：不存在此字段
	 */
	public boolean findColumn(String tbName, String colName) {
		if (StringUtil.hasEmpty(tbName, colName)) {
			return false;
		}
		// The metadata lookup uses the upper-cased names, and the returned names are upper-cased
		// again before an exact comparison, because getColumns treats its arguments as patterns in
		// which _ and % act as wildcards.
		tbName = tbName.toUpperCase();
		colName = colName.toUpperCase();
		ResultSet rs;
		try {
			rs = connection.getMetaData().getColumns(null, null, tbName, colName);
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME").toUpperCase();
				String column = rs.getString("COLUMN_NAME").toUpperCase();
				if (name.equals(tbName) && column.equals(colName)) {
					return true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 判断数据库中是否包含某个表
	 * 
	 * @param tbName
	 *            表名
	 * @return true：存在此表，false：不存在此表
	 */
	public boolean findTable(String tbName) {
		if (StringUtil.hasEmpty(tbName)) {
			return false;
		}
		tbName = tbName.toUpperCase();
		ResultSet rs;
		try {
			// getTables also takes a pattern, so each returned name is compared exactly to drop
			// wildcard matches.
			rs = connection.getMetaData().getTables(null, null, tbName, null);
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME").toUpperCase();
				if (name.equals(tbName)) {
					return true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

}
