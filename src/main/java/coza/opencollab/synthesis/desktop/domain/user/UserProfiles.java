/*
 * Holds a set of user profiles that is created on demand, replaces a profile on re-registration
 * and finds profiles by depot id.
 */
package coza.opencollab.synthesis.desktop.domain.user;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 *
 * The collection of User profiles
 */
public class UserProfiles {
    
    Set<UserProfile> userProfiles;

    Set<UserProfile> getUserProfiles(){
        if(userProfiles == null){
            userProfiles = new HashSet<>();
        }
        return userProfiles;
    }

    void setUserProfiles(Set<UserProfile> userProfiles) {
        this.userProfiles = userProfiles;
    }
    
    /**
     * A HashSet does not replace an element that is already present, so the equal old instance is
     * removed first to make the new one stick.
     */
    public void registerProfile(UserProfile profile){
        if(getUserProfiles().contains(profile)){
            getUserProfiles().remove(profile);
        }
        getUserProfiles().add(profile);
    }
    
    public Optional<UserProfile> getDepotProfile(String id){
        // If several profiles share a depot, any one of them may come back. A profile with a null
        // depot throws.
        return getUserProfiles().stream().filter(profile -> profile.getDepot().equals(id)).findAny();
    }
    
    /**
     * Removing a profile that is not present is an error, not a no-op.
     */
    public void removeProfile(UserProfile user){
        if(getUserProfiles().contains(user)){
            getUserProfiles().remove(user);
        }else{
            throw new RuntimeException("Trying to remove a profile which does not exist");
        }
    }   
    
    /**
     * Checks if a profile exists for the Depot
     * @param depotId
     * @return  true if present.
     */
    public boolean hasProfileForDepot(String depotId){
        return getDepotProfile(depotId).isPresent();
    }
    
}
