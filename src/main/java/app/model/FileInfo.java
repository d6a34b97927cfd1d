/*
 * Holds one item's attributes as a plain mutable bean: twenty-one string fields and one boolean,
 * each with a getter and setter. The setters store values exactly as given and the getters return
 * them as stored, with no validation, copying or derived state, so instances simply carry values
 * between whoever fills and reads them.
 */
package app.model;

public class FileInfo {
    
    /**
     * Every string field starts as null until set, so reading a field that was never assigned
     * yields null rather than an empty string.
     */
    private String name;
    private String path;
    private String checksum;
    private String mime;
    private String parent;
    private String group;
    private String permissions;
    private String type;
    private String target;
    private String link;
    private String hash;
    private String extension;
    private String alias;
    private String extra;
    private String label;
    private String summary;
	/**
	 * Starts false until setEnabled(true) is called.
	 */
	private boolean enabled;
	private String owner;
	/**
	 * Date and size are kept as text; nothing here parses, formats or range-checks them, so their
	 * format is whatever the caller stored.
	 */
	private String date;
	private String size;
	/**
	 * No equals or hashCode is defined, so two FileInfo objects compare by identity even when
	 * every field matches.
	 */
	private String key;
	private String kind;
	
	public String getKind() {
		return kind;
	}
	public void setKind(String kind) {
		this.kind = kind;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getName() {
        return this.name;
    }
    /**
     * Setters overwrite without checks, so passing null clears a value and later getters return
     * that null.
     */
    public void setName(String pName) {
        this.name = pName;
    }
    public String getLabel() {
        return this.label;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public String getExtra() {
        return this.extra;
    }
    public void setExtra(String extra) {
        this.extra = extra;
    }
    public String getPath() {
        return this.path;
    }
    public void setPath(String pPath) {
        this.path = pPath;
    }
    public String getChecksum() {
        return this.checksum;
    }
    public void setChecksum(String pChecksum) {
        this.checksum = pChecksum;
    }
    public String getMime() {
        return this.mime;
    }
    public void setMime(String pMime) {
        this.mime = pMime;
    }
    public String getParent() {
        return this.parent;
    }
    public void setParent(String pParent) {
        this.parent = pParent;
    }
    public String getGroup() {
        return this.group;
    }
    public void setGroup(String pGroup) {
        this.group = pGroup;
    }
    public String getPermissions() {
        return this.permissions;
    }
    public void setPermissions(String pPermissions) {
        this.permissions = pPermissions;
    }
    public String getType() {
        return this.type;
    }
    public void setType(String pType) {
        this.type = pType;
    }
    public String getTarget() {
        return this.target;
    }
    public void setTarget(String pTarget) {
        this.target = pTarget;
    }
    public String getLink() {
        return this.link;
    }
    public void setLink(String pLink) {
        this.link = pLink;
    }
    public String getHash() {
        return this.hash;
    }
    public void setHash(String pHash) {
        this.hash = pHash;
    }
    public String getExtension() {
        return this.extension;
    }
    public void setExtension(String pExtension) {
        this.extension = pExtension;
    }
    public String getAlias() {
        return this.alias;
    }
    public void setAlias(String pAlias) {
        this.alias = pAlias;
    }
}
