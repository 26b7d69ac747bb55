/*
 * Carries the version, software ID, password and error message read from an import file, plus an
 * XML flag. canImport checks the file version against a minimum and records an error message on
 * failure. isXm tests the file version's prefix.
 */
package com.drametia.mole.eqd.util;

import com.drametia.support.tools.StringUtil;

public class ValidateInfo
{
    private String exever;

    private String filever;

    private String softwareID;

    private String password;

    private String errorMsg;

    /**
     * Starts true and is cleared by setXmlError or setXML(false).
     */
    private boolean isXML = true;

    /**
     * Prefix that isXm looks for in the file version.
     */
    private String IS_XM = "1.02";

    public boolean isXML()
    {
        return isXML;
    }

    public void setXML(boolean isXML)
    {
        this.isXML = isXML;
    }

    public String getExever()
    {
        return exever;
    }

    public void setEvever(String exever)
    {
        this.exever = exever;
    }

    public String getFilever()
    {
        return filever;
    }

    public void setFilever(String filever)
    {
        this.filever = filever;
    }

    public String getSoftwareID()
    {
        return softwareID;
    }

    public void setSoftwareID(String softwareID)
    {
        this.softwareID = softwareID;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg)
    {
        this.errorMsg = errorMsg;
    }

    public void setXmlError(String errorMsg)
    {
        this.setErrorMsg(errorMsg);
        this.isXML = false;
    }

    /**
     * Compares as strings, not numbers, so "1.10" ranks below "1.9". filever must be set first, or
     * compareTo throws NullPointerException. The message says only versions from defaultExeVer
     * onward can be imported.
     */
    public boolean canImport(String defaultFileVer, String defaultExeVer)
    {
        if (this.filever.compareTo(defaultFileVer) < 0)
        {
            this.setErrorMsg(String.format("导入08清单工程文件只支持【%s】以后的版本。", defaultExeVer));
            return false;
        }
        return true;
    }

    public boolean isXm()
    {
        if (StringUtil.isStringEmptyOrNull(this.getFilever()))
        {
            return false;
        }
        // This is a plain prefix test, so "1.02" and "1.025" both return true and "1.03" returns
        // false.
        return this.getFilever().startsWith(IS_XM) ? true : false;
    }

}
