// Stand-in for the rewards SDK (com.getjar.sdk), which no registry serves.
package com.getjar.sdk.response;

import java.io.Serializable;

public class BlacklistedResponse implements Serializable {
}
