/*
 * Converts old price-source codes to names for file version 1.9. First, for each material in the
 * material list, it refreshes the cement flag and replaces monCode with the name given by the
 * list's MaterialPriceSrcs, clearing monCode and zeroing monPrice when no name is found. Then, for
 * the project and for every price-file-setting holder within unit projects, it converts the mon
 * and jxtb code lists through the same MaterialPriceSrcs.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.CementMaterialDealer;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.project.version.inf.AbstractUpdater;

import java.util.ArrayList;
import java.util.List;

public class FileV1_9Updater extends AbstractUpdater {

    private static final String VERSION = "1.9";

    public FileV1_9Updater() {
        super(VERSION);
    }

    @Override
    public void updateProject(Project project, boolean withProcess) {
        MaterialList list = project.getMaterialList();
        MaterialPriceSrcs mps = list != null ? list.getMpriceSrcs() : null;
        // An exception in the material loop is printed and ends the loop, but the list conversion
        // below still runs.
        try {
            if (list != null && list.subSize() > 0) {
                for (BaseItem bItem : list.getChildren()) {
                    if (bItem instanceof Material) {
                        Material mate = (Material) bItem;
                        // The cement flag is refreshed for every material, including the "POLICY"
                        // ones skipped next.
                        CementMaterialDealer.updateCementMateFlag(mate);
                        String monCode = mate.getMonCode();
                        // "POLICY" materials keep their code and their monPrice unchanged.
                        if ("POLICY".equals(monCode))
                            continue;
                        
                        String monName = mps.switchOldMonCodeToName(monCode);
                        if (monName != null)
                            mate.setMonCode(monName);
                        else {
                            // An old code with no known name is cleared and its price reset to
                            // 0.0, so no stale price stays tied to an unknown source.
                            mate.setMonCode(null);
                            mate.setMonPrice(0.0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        List<BaseItem> listIPriceFile = project.getChildItemByClass(new Class[] { IPriceFileSettingSupport.class },
                new Class[] { UnitProject.class });
        if (listIPriceFile == null)
            listIPriceFile = new ArrayList<BaseItem>();
        // The project itself is added if the query did not return it, so its own lists are always
        // converted.
        if (!listIPriceFile.contains(project))
            listIPriceFile.add(project);
        for (BaseItem bItem : listIPriceFile) {
            if (bItem instanceof IPriceFileSettingSupport) {
                IPriceFileSettingSupport ipfs = (IPriceFileSettingSupport) bItem;
                // Non-project holders are converted only when they use a price file setting
                // different from the project's.
                if (ipfs instanceof Project || ipfs.isDifferentPriceFileSetting()) {
                    ipfs.setMonList(switchMonCodeToMonName(mps, ipfs.getMonList()));
                    ipfs.setJxtbList(switchMonCodeToMonName(mps, ipfs.getJxtbList()));
                }
            }
        }

    }

    /**
     * Returns null for a null or empty list. Codes with no name are dropped, so [a, b] with only a
     * known becomes [nameA].
     */
    private List<String> switchMonCodeToMonName(MaterialPriceSrcs mps, List<String> monCodeList) {
        if (monCodeList == null || monCodeList.isEmpty())
            return null;
        List<String> result = new ArrayList<>(monCodeList.size());
        for (String monCode : monCodeList) {
            String monName = mps.switchOldMonCodeToName(monCode);
            if (monName != null)
                result.add(monName);
        }
        return result;
    }

}
