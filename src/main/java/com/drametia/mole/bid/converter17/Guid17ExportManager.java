/*
 * Hands out a new Guid17ExportMapping instance on every call.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.mole.trans.util.ConvertConfig;

public class Guid17ExportManager
{
    public static IGuidExportMapping getGuidExportMapping(ConvertConfig config)
    {
        return new Guid17ExportMapping();
    }
}
