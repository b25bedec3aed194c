/*
 * Stand-in of the host platform's entity type, read from the classpath file
 * metadata/<entity>.properties:
 *   fields=a,b,c                     the entity's fields ("id" is implicit and comes first)
 *   ref.<field>=<entity>             the field references that entity
 *   plugins.<opKey>=<class>,...      operation plug-ins bound to the operation, in order
 *   validators.<opKey>=<class>,...   validators bound to the operation
 *   mutex.<opKey>=<group>            the operation's mutex group
 * An entity with no file has only "id" (a record used only as a reference).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final Properties settings = new Properties();
    private final List<IDataEntityProperty> properties = new ArrayList<>();

    private DynamicObjectType(String name) {
        this.name = name;
        try (InputStream in = DynamicObjectType.class.getClassLoader().getResourceAsStream("metadata/" + name + ".properties")) {
            if (in != null) {
                settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> fields = new ArrayList<>(Collections.singletonList("id"));
        fields.addAll(getBound("fields"));
        for (String field : fields) {
            String refEntityName = settings.getProperty("ref." + field);
            properties.add(new IDataEntityProperty() {
                public String getName() {
                    return field;
                }

                public String getRefEntityName() {
                    return refEntityName;
                }
            });
        }
    }

    /** host: the type of the named entity. */
    public static DynamicObjectType of(String entityName) {
        return TYPES.computeIfAbsent(entityName, DynamicObjectType::new);
    }

    public String getName() {
        return name;
    }

    public List<IDataEntityProperty> getProperties() {
        return properties;
    }

    /** host: one metadata setting, or null. */
    public String getSetting(String key) {
        return settings.getProperty(key);
    }

    /** host: a comma-separated metadata setting as a list (empty when unset). */
    public List<String> getBound(String key) {
        String value = settings.getProperty(key, "").trim();
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split("\\s*,\\s*")));
    }
}
