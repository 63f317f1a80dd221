/*
 * Describes a support user: identity, contact details, organization, custom key-value fields,
 * tags, a photo attachment and an agent flag.
 */
package com.jalnevik.coincola.bean.zendesk;

import java.util.List;
import java.util.Map;

public class UserBean {

    public String id;
    public String name;
    public String email;
    public String organizationId;
    public Map<String, String> userFields;
    public List<String> tags;
    public Attachment photo;
    /**
     * Defaults to false when not set.
     */
    public boolean agent;
}
