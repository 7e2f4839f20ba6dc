/*
 * A record with no components, so it carries no data.
 */
package io.pelvilin.clientdata.distributionlist;

public record DistributionListDbRecord() {
}
