package com.cmic.gen.sdk;

/**
 * Stand-in for the operator SDK's operator lookup: the SIM's MCC+MNC and the operator type it
 * belongs to.
 */
public class OperatorHelper {
    private static final OperatorHelper INSTANCE = new OperatorHelper();

    /** The SIM's MCC+MNC, as NetworkHelper.getCellularStatus last saw it. */
    volatile String simOperator = "";

    public static OperatorHelper getInstance() {
        return INSTANCE;
    }

    public String getOperator(boolean cellularStatus) {
        return cellularStatus ? simOperator : "";
    }

    /**
     * "1" cmcc, "2" cucc, "3" ctcc; "0" for no SIM or another operator.
     */
    public String getOperatorType(String operator, boolean cellularStatus) {
        if (!cellularStatus) {
            return "0";
        }
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return "1";
            case "46001":
            case "46006":
            case "46009":
                return "2";
            case "46003":
            case "46005":
            case "46011":
                return "3";
        }
        return "0";
    }
}
