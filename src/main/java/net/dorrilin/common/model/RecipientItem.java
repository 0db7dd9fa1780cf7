package net.dorrilin.common.model;

import java.io.Serializable;

/**
 * Base of the recipient list entries (people, parents, courses and groups).
 */
public abstract class RecipientItem implements Serializable {
}
