package de.weltenia.schemagen.p28.representation;

/**
 * One aggregate (ARRAY, LIST, SET or BAG) with its bounds, as read from the schema. Bounds are kept
 * as the strings that were read, with "unbounded" for "?".
 */
public class ExpAggregateObject {

    private String aggregateName = null;

    private String lowerBound = null;

    private String upperBound = null;

    public String getAggregateName() {
	return aggregateName;
    }

    public void setAggregateName(String aggregateName) {
	this.aggregateName = aggregateName;
    }

    public String getLowerBound() {
	return lowerBound;
    }

    public void setLowerBound(String lowerBound) {
	this.lowerBound = lowerBound;
    }

    public String getUpperBound() {
	return upperBound;
    }

    public void setUpperBound(String upperBound) {
	this.upperBound = upperBound;
    }
}
