package coza.opencollab.synthesis.desktop.domain.repository;

import coza.opencollab.synthesis.desktop.domain.Depot;

import java.util.Collection;

/**
 * The interface exposing the functionality to retrieve depot definitions to the
 * application
 *
 */
public interface DepotRepository
{

    Collection<Depot> getRegisteredDepots();

    Collection<Depot> getDepotsWithoutUsers();

    /**
     * The implementation throws a RuntimeException for an unknown id instead of returning null.
     */
    public Depot getDepot(String depotId);

}
