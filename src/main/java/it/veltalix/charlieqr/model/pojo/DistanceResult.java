/*
 * Holds the text fields of a distance result: distMsg, km and eta. They default to an empty
 * string, "0" and "00:00", and errDesc stays null unless a setter gives it a value.
 */
package it.veltalix.charlieqr.model.pojo;

public class DistanceResult {
    private String distMsg = "", km = "0", eta = "00:00";
    private String errDesc = null;

    public String getDistMsg() {

        return distMsg;
    }

    public String getErrDesc() {

        return errDesc;
    }

    public String getEta() {

        return eta;
    }

    public String getKm() {

        return km;
    }

    public void setDistMsg(String distMsg) {
        this.distMsg = distMsg;
    }

    public void setErrDesc(String errDesc) {
        this.errDesc = errDesc;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }

    public void setKm(String km) {
        this.km = km;
    }
}
