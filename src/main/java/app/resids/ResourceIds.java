/*
 * Collects four string resource IDs from the generated R class as public int constants, one per
 * field.
 */
package app.resids;

import jp.gartador.yuzen.R;

/**
 * 文字列リソースIDの定数
 */
public final class ResourceIds {

    public static final int messagePolicyId = R.string.message_policy;

    public static final int browserUrlId = R.string.browser_url;

    public static final int originUrlId = R.string.origin_url;

    public static final int agentNameId = R.string.agent_name;
}
