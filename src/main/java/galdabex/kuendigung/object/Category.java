/*
 * Realm-persisted category record with a primary-key id, an indexed name, a translated name, a
 * parent id, a template count, an int enabled flag and a creation text. The accessors only read
 * and write the fields and do no checks.
 */
package galdabex.kuendigung.object;

import androidx.annotation.Nullable;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class Category extends RealmObject {
    /**
     * Realm needs a public no-argument constructor to create instances when it reads stored
     * objects.
     */
    public Category() {
    }

    /**
     * Realm primary key, so each stored Category needs a distinct id.
     */
    @PrimaryKey
    private int id;
    /**
     * Indexed so that Realm equality queries on name can use the index.
     */
    @Index
    private String name;
    private String name_translated;
    /**
     * Held as a plain int, not a Realm link, so finding the parent takes a separate query by id.
     */
    private int parent_id;
    @Nullable
    private int templates_count;
    /**
     * Kept as an int, not a boolean; this class gives no meaning to particular values.
     */
    private int enabled;
    /**
     * Stored as raw text; nothing here parses it into a date.
     */
    private String created_at;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParent_id() {
        return parent_id;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTemplates_count() {
        return templates_count;
    }

    public void setTemplates_count(int templates_count) {
        this.templates_count = templates_count;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getName_translated() {
        return name_translated;
    }

    public void setName_translated(String name_translated) {
        this.name_translated = name_translated;
    }
}
