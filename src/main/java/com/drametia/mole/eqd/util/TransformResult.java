/*
 * Caches materials by code and, when constructed, loads a code-to-concrete-type table from a
 * key=value text file under the area workbench path. Callers store materials with addResult and
 * read them back with lookupMaterial. getAdditionalConcreteCType reads the file table, which is
 * loaded only once, in the constructor.
 */
package com.drametia.mole.eqd.util;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class TransformResult
{

    private static String ADDITIONAL_CONCRETE_CTYPE_FILENAME = "SystemData/ImportEQD/AdditionalConcrete.ini";

    /**
     * Filled only through addResult; the initial capacity of 1024 limits rehashing for large
     * imports.
     */
    private Map<String, Material> codeMateMapping = new HashMap<String, Material>(1024);

    /**
     * Stays null when the file is absent, which getAdditionalConcreteCType treats as an empty
     * table.
     */
    private Map<String, String> addtionalConcreteMapping;

    public TransformResult()
    {
        loadFromFile();
    }

    public Material lookupMaterial(String code)
    {
        return StringUtil.isStringEmptyOrNull(code) ? null : codeMateMapping.get(code);
    }

    /**
     * Desc:把查询过的数据记录下来
     *
     * @param code
     * @param mate
     */
    public void addResult(String code, Material mate)
    {
        // Null or empty codes and null materials are never stored, and a repeated code replaces
        // the earlier material.
        if (StringUtil.isStringEmptyOrNull(code) || mate == null)
        {
            return;
        }
        else
        {
            codeMateMapping.put(code, mate);
        }
    }
    
    private void loadFromFile()
    {
        File file = new File(SystemPathInfo.getAreaWorkBenchPath(), ADDITIONAL_CONCRETE_CTYPE_FILENAME);
        if (!file.exists())
        {
            return;
        }
        // Created only after the file is found, so a missing file leaves the field null.
        this.addtionalConcreteMapping = new HashMap<String, String>();
        BufferedReader reader = null;
        String line = "";
        // Any read error is printed and ends loading, and the entries already read are kept.
        try
        {
            reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null)
            {
                String[] split = line.split("=");
                // A line without '=', including a blank one, is skipped. Text after a second '='
                // is dropped.
                if (split.length > 1)
                {
                    // Keys and values are not trimmed, so "A = B" maps "A " to " B". A later
                    // duplicate key overwrites the earlier one.
                    this.addtionalConcreteMapping.put(split[0], split[1]);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            IOUtil.close(reader);
        }
    }
    
    public String getAdditionalConcreteCType(String code)
    {
        // Returns "" when no file was loaded, but null when the file was loaded and the code is
        // not in it.
        if (this.addtionalConcreteMapping == null)
        {
            return "";
        }
        return this.addtionalConcreteMapping.get(code);
    }

}
