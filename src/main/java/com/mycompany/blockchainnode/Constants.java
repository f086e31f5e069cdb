package com.mycompany.blockchainnode;

public class Constants {
    public static String ControllerIp = "localhost";
    public static int ControllerPort = 12121;
    public static int BlockSize = 0;//From main method of blockchain node
    public static int TimeToMine = 0;//From main method of blockchain node
    public static final int MaxConnections = 5;
    public static final int HashExist = 1;
    public static final int HashDontExist = 5;
    public static final int canYouReceiveBlock = 6;
    public static final int iCanReceiveBlock = 7;
}
