/*
 * Serves depot definitions kept as a JSON list in the depot file, read and written through a
 * DiskStore. init must run first: if the file is missing it writes the "defaultDepots" property,
 * or "[]", so that later reads find it. getRegisteredDepots reads the file once and then returns
 * the cached list. getDepot reads the file again on each call, and getDepotsWithoutUsers drops
 * depots for which the AppCache user profiles already hold a profile.
 */
package coza.opencollab.synthesis.desktop.domain.repository;

import coza.opencollab.synthesis.desktop.AppCache;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.FileLocations;
import coza.opencollab.synthesis.desktop.store.DiskStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.core.env.Environment;

/**
 * The respository implementation to retrieve registered Depots
 */
public class DepotRepositoryImpl implements DepotRepository
{

    private static final Logger log = Logger.getLogger(DepotRepositoryImpl.class.toString());
    private final DiskStore store = new DiskStore();

    @Inject
    private FileLocations fileLocations;
    @Inject
    private Environment env;
    @Inject
    private AppCache appCache;

    private List<Depot> registeredDepots;

    /**
     * Jackson needs this anonymous subclass to keep the List<Depot> element type when it reads the
     * JSON.
     */
    private static final TypeReference TYPE_REF = new TypeReference<List<Depot>>()
    {
    };

    public void init()
    {
        try
        {
            Optional<List<Depot>> registeredDepotsOpt = store.retrieveStore(TYPE_REF, fileLocations.getDepotFileLocation());
            if (registeredDepotsOpt.isPresent())
            {
                // An existing depot file is never overwritten by the defaults.
                return;
            }
            String depotProperties = env.getProperty("defaultDepots");
            if (StringUtils.isEmpty(depotProperties))
            {
                // Ensures a null or empty property still produces a readable file holding an empty
                // list.
                depotProperties = "[]";
            }
            
            fileLocations.checkMainFolderAndCreate();
            // Writes the raw property text. registeredDepots is not filled here, so the file is
            // read on first demand.
            store.persistStore(depotProperties, fileLocations.getDepotFileLocation());
        }
        catch (IOException ex)
        {
            log.error(ex, ex);
            throw new RuntimeException("Exception retrieving Depots defined for application");
        }
    }

    @Override
    public Collection<Depot> getRegisteredDepots()
    {
        if (registeredDepots == null)
        {
            // Later changes to the file are not seen through this method once the list is cached.
            registeredDepots = retrieveDepots();
        }
        return registeredDepots;
    }

    private List<Depot> retrieveDepots()
    {
        try
        {
            Optional<List<Depot>> registeredDepotsOpt = store.retrieveStore(TYPE_REF, fileLocations.getDepotFileLocation());
            if (!registeredDepotsOpt.isPresent())
            {
                // This fires when init has not created the file.
                throw new RuntimeException("No Depots defined for application");
            }
            return registeredDepotsOpt.get();
        }
        catch (IOException ex)
        {
            log.error(ex);
            throw new RuntimeException("Exception retrieving Depots defined for application");
        }
    }

    @Override
    public Collection<Depot> getDepotsWithoutUsers()
    {

        Collection<Depot> returnDepots = new ArrayList<>();
        getRegisteredDepots().stream()
                .filter(depot -> !appCache.users().hasProfileForDepot(depot.getId()))
                .forEach(depot -> returnDepots.add(depot));
        return returnDepots;
    }

    @Override
    public Depot getDepot(String depotId)
    {
        // Matches ids exactly. A depot whose id is null throws a NullPointerException during the
        // search.
        Optional<Depot> depotOpt = retrieveDepots().stream().filter(depot -> depot.getId().equals(depotId)).findFirst();
        if (depotOpt.isPresent())
        {
            return depotOpt.get();
        }
        else
            throw new RuntimeException("Cannot find depot for id : " + depotId);
    }
}
