/*
 * Holds one EPG program as ProgramStore.fromCursor reads it from a provider row, in immutable
 * fields with getters only. Start and end are epoch milliseconds at minute precision, and
 * newProgram is already reduced to a boolean.
 */
package app.tv;

public class Program {

    private final String programId;

    private final String branchId;

    private final String title;

    private final String titleKana;

    private final long startDate;

    private final long endDate;

    private final String ktCode;

    /**
     * Comes from the CATEGORY_CODE column, which EpgParser fills from the code attribute of the
     * category element.
     */
    private final int categoryCode;

    private final String tvStationName;

    private final boolean newProgram;

    /**
     * Comes from the INTEREST_POINT column, which EpgParser fills from the feed's rank text.
     */
    private final float interestPoint;

    private final String interestKeyword;

    private final int interestKeywordType;

    /**
     * Raw value of READ_TIMESTAMP as written by ProgramStore.updateReadTimestamp, with no
     * conversion.
     */
    private final long readTimestamp;

    /**
     * Parameters come in a different order from the fields: ktCode is third, after branchId, and
     * callers pass values positionally in this order.
     */
    public Program(String programId, String branchId, String ktCode, String title, String titleKana, long startDate, long endDate, int categoryCode, String tvStationName, boolean newProgram, float interestPoint, String interestKeyword, int interestKeywordType, long readTimestamp) {
        this.programId = programId;
        this.branchId = branchId;
        this.title = title;
        this.titleKana = titleKana;
        this.startDate = startDate;
        this.endDate = endDate;
        this.ktCode = ktCode;
        this.categoryCode = categoryCode;
        this.tvStationName = tvStationName;
        this.newProgram = newProgram;
        this.interestPoint = interestPoint;
        this.interestKeyword = interestKeyword;
        this.interestKeywordType = interestKeywordType;
        this.readTimestamp = readTimestamp;
    }

    public String getBranchId() {
        return branchId;
    }

    public int getCategoryCode() {
        return categoryCode;
    }

    public long getEndDate() {
        return endDate;
    }

    public float getInterestPoint() {
        return interestPoint;
    }

    public String getInterestKeyword() {
        return interestKeyword;
    }

    public int getInterestKeywordType() {
        return interestKeywordType;
    }

    public String getKtCode() {
        return ktCode;
    }

    public String getProgramId() {
        return programId;
    }

    public long getReadTimestamp() {
        return readTimestamp;
    }

    public long getStartDate() {
        return startDate;
    }

    public String getTvStationName() {
        return tvStationName;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleKana() {
        return titleKana;
    }

    public boolean isNewProgram() {
        return newProgram;
    }
}
