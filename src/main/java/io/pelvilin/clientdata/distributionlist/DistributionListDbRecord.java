package io.pelvilin.clientdata.distributionlist;

import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.Set;

/**
 * A story distribution list (not supported yet by Equation).
 */
public record DistributionListDbRecord(String name, Set<RecipientKey> members) {
}
