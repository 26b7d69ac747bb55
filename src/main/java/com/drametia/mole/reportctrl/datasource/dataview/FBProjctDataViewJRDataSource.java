/*
 * Report data source that adds only two things to its parent: it returns the fixed type code "FX"
 * and supplies no report parameters.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import java.util.Map;

public class FBProjctDataViewJRDataSource extends AbstractFBProjctDataViewJRDataSource {

    private static String type = "FX";

    public FBProjctDataViewJRDataSource(Object owner) {
        super(owner);
    }


    @Override
    public Map<String, Object> getParamaters() {
        return null;
    }

    @Override
    protected String getType() {
        return type;
    }
}
