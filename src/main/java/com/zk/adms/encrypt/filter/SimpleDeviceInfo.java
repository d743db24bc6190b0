package com.zk.adms.encrypt.filter;

public class SimpleDeviceInfo {

private Boolean encrypt;

private Boolean isAtt;


public Boolean getEncrypt() {
    return encrypt;
}

public void setEncrypt(Boolean encrypts) {
    this.encrypt = encrypts;
}
public Boolean getIsAtt() {
    return isAtt;
}

public void setIsAtt(Boolean isAtts) {
    this.isAtt = isAtts;
}
}
