/*
 * Plain holder written to JSON by RequestBuilder.fromLogin. Jackson takes the property names mail,
 * pwd, code, name, surname and tel from the getters. Fields left null are still written, as JSON
 * null.
 */
package it.veltalix.charlieqr.model.pojo;

/**
 * Credentials sent for the customer requests: mail always, then password, verification code or
 * the new customer's name, surname and tel as each request needs. Unset fields stay null.
 */
public class CustomerLogin {
    /**
     * Each request fills only the fields it needs through the setters.
     */
    private String mail = null, pwd = null, code = null;
    private String name = null, surname = null, tel = null;

    /**
     * The empty constructor lets the object be made first and filled afterwards.
     */
    public CustomerLogin() {
    }

    public String getCode() {
        return code;
    }

    public String getMail() {
        return mail;
    }

    public String getName() {
        return name;
    }

    public String getPwd() {
        return pwd;
    }

    public String getSurname() {
        return surname;
    }

    public String getTel() {
        return tel;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}
