package com.drametia.mole.molemanager.create.dialog;

/**
 * 创建工程页面类型
 */
public enum CreateTYPE {
    //创建工程
    CREATE_PROJ,
    //按模板新建
    CREATE_BYTEMP,
    //导入工程
    CREATE_IMPORT,
    //按.eqd清单新建
    CREATE_IMPORT_EQD,
    //按.xml招标清单新建
    CREATE_IMPORT_XML,
    //按Excel新建
    CREATE_IMPORT_EXCEL,
    //按.zb招标文件新建
    CREATE_IMPORT_ZB,
    //扩展导入
    CREATE_IMPORT_EXTEND
}
