/*
 * Base type for stored settings groups. Jackson writes each one wrapped in an object keyed by its
 * type name, so a SynthSettings is stored as {"SYNTHSETTINGS": {...}}, and that name maps back to
 * SynthSettings when reading.
 */
package coza.opencollab.synthesis.desktop.settings;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({
    @JsonSubTypes.Type(value = SynthSettings.class, name = Settings.SYNTHSETTINGS),})
public class Settings {

    public static final String SYNTHSETTINGS = "SYNTHSETTINGS";
}
