/*
 * Holds a list of items under a dotted index path and orders groups by that path. Callers create a
 * group per section, fill it through addItem or addItems, and sort lists of groups with compareTo.
 */
package com.drametia.mole.bid.check.project;

import java.util.ArrayList;
import java.util.List;

/**
 * 比对数据分组
 *
 */
public class CheckDataGroup<T> implements Comparable<CheckDataGroup<T>> {

    /*-------------------------- 核查数据分组,需以indexPath以示区分 ------------------------------*/
    /** 路径索引, 字符串形式##.##.##.##,如#.#.#.#<div>代表大项号.单项号.分部号.分项号</div> */
    private String indexPath;

    private List<T> list;

    public CheckDataGroup(String indexPath) {
        list = new ArrayList<T>();
        this.indexPath = indexPath;
        // A null path is rejected after the list is created. An empty string passes this check.
        if (this.indexPath == null) {
            throw new IllegalArgumentException("路径不能为空");
        }
    }

    public void addItem(T item) {
        list.add(item);
    }

    public void addItems(List<T> items) {
        list.addAll(items);
    }

    /**
     * Returns the internal list itself, so a caller's changes to it change this group.
     */
    public List<T> getItems() {
        return list;
    }

    public String getIndexPath() {
        return indexPath;
    }

    /**
     * 获取该清单组列表项数量
     * @return
     */
    public int getItemSize() {
        return list.size();
    }

    /**
     * 本分组数据是否为空
     * @return
     */
    public boolean isEmpty() {
        return list.isEmpty();
    }

    /**
     * 比较indexPath，若amount.indexPath比此大，则此比amount小
     * @param amount
     * @return
     */
    @Override
    public int compareTo(CheckDataGroup<T> amount) {
        return compareIndexPath(indexPath, amount.indexPath);
    }

    private int compareIndexPath(String indexPath, String amount) {
        String[] idx = indexPath.split("\\.");
        String[] anotherIdx = amount.split("\\.");
        if (idx.length != anotherIdx.length) {
            return Integer.valueOf(idx.length).compareTo(anotherIdx.length);
        }
        int result = 0;
        for (int i = 0; i < idx.length; i++) {
            result = Integer.valueOf(idx[i]).compareTo(Integer.valueOf(anotherIdx[i]));
            if (result != 0) {
                break;
            }
        }
        return result;
    }

    /*--------------------------核查数据分组结束------------------------------*/

}
