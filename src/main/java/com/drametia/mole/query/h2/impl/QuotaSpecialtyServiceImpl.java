/*
 * Builds a sorted list of quota specialties once, at construction, from the QUOTA database file
 * configurations. Each request gets copies of that list with a canUse flag freshly taken from the
 * privilege service. isSupportSpec fills a set of short names from the list on first use and
 * afterwards answers membership from that set.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.service.inf.IQuotaSpecialtyService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.mole.query.comm.ConnectionManager;
import com.drametia.mole.query.conf.CommonDBFileConfig;
import com.drametia.mole.query.conf.QuotaDBFileConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuotaSpecialtyServiceImpl implements IQuotaSpecialtyService {
    /**
     * Filled by isSupportSpec, this set stays empty until a call finds at least one specialty, so
     * an empty result is retried on every call.
     */
    private final Set<String> supportSpecs = new HashSet<>();
    private final List<AvailableQuotaSpecialty> availableQuotaSpecialtys = new ArrayList<>();

    @SuppressWarnings("resource")
    public QuotaSpecialtyServiceImpl(ConnectionManager manager) {
        initSpecialty(manager);
    }

    private void initSpecialty(ConnectionManager manager) {
        List<CommonDBFileConfig> configs = manager.getDBFileConfigByType("QUOTA");
        if (CollectionUtil.isEmpty(configs))
            return;
        for (CommonDBFileConfig config : configs) {
            // Configs of other classes are skipped, and null specialties are not added.
            if (!(config instanceof QuotaDBFileConfig))
                continue;
            QuotaDBFileConfig qdc = (QuotaDBFileConfig) config;
            AvailableQuotaSpecialty specialty = qdc.getSpeialty();
            if (specialty != null)
                availableQuotaSpecialtys.add(specialty);
        }
        // Sorted once by the specialties' natural ordering, which fixes the order that
        // getQuotaSpecList returns.
        Collections.sort(availableQuotaSpecialtys);
    }

    @Override
    public List<AvailableQuotaSpecialty> getQuotaSpecList() {
        IPrivilegeService service = ServiceFactory.createService(IPrivilegeService.class);
        List<AvailableQuotaSpecialty> list = new ArrayList<>();
        for (AvailableQuotaSpecialty availableQuotaSpecialty : availableQuotaSpecialtys) {
            // Each entry is copied so that setting canUse leaves the cached list untouched.
            AvailableQuotaSpecialty quotaSpecialty = copyOf(availableQuotaSpecialty);
            quotaSpecialty.setCanUse(service.canUseStatus(quotaSpecialty.getSpec(), false));
            list.add(quotaSpecialty);
        }

        return list;
    }

    private AvailableQuotaSpecialty copyOf(AvailableQuotaSpecialty orig) {
        AvailableQuotaSpecialty clone = new AvailableQuotaSpecialty();
        clone.setSpec(orig.getSpec());
        clone.setDescription(orig.getDescription());
        clone.setShortName(orig.getShortName());
        // The prefix list is flattened into one string joined by "|".
        clone.setCodePrefix(StringUtil.join(orig.getCodePrefixs(), "|"));
        clone.setCanUse(orig.isCanUse());
        clone.setRemark(orig.getRemark());
        return clone;
    }

    @Override
    public boolean isSupportSpec(String specCode) {
        if (supportSpecs.isEmpty()) {
            List<AvailableQuotaSpecialty> list = getQuotaSpecList();
            if (!CollectionUtil.isEmpty(list)) {
                for (AvailableQuotaSpecialty aqs : list) {
                    supportSpecs.add(aqs.getShortName());
                }
            }
        }
        // The argument is upper-cased before lookup while stored short names are kept as given, so
        // "tj" matches a stored "TJ" but not a stored "tj".
        return supportSpecs.contains(specCode.toUpperCase());
    }

    @Override
    public void refreshCanUseSpecs(List<AvailableQuotaSpecialty> specialties) {
        if (CollectionUtil.isEmpty(specialties))
            return;
        IPrivilegeService service = ServiceFactory.createService(IPrivilegeService.class);
        for (AvailableQuotaSpecialty spec : specialties) {
            // Updates the caller's objects in place and returns nothing.
            spec.setCanUse(service.canUseStatus(spec.getSpec(), false));
        }
    }
}
