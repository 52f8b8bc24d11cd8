/**
 * Fills local short and byte tables with fixed values and sets the given configuration's maximum
 * level to 12.
 */
final class TableInit {
 /**
  * The config and its settings must be non-null, or the maxLevel assignment throws
  * NullPointerException.
  */
 public TableInit(GameConfig config) 
 {
     // the tables below are built here but never read
     short [] shortTable0;
     short [] shortTable1;
     short [] shortTable2;
     short [] shortTable3;
     short [] shortTable4;
     short [] shortTable5;
     short [] shortTable6;
     
     byte []  byteTable0;
     byte []  byteTable1;
             
    // Each short table holds eight entries, indexed 0 to 7.
    shortTable0 = new short[]{ 1, 0, 5, 8, 8,  7 , 7, 7 };   
    // Overwrites any earlier maxLevel; this is the constructor's only effect that outlives the
    // call.
    config.settings.maxLevel = 12;
    shortTable1 = new short[]{  0, 0, 10, 12, 0, 16, 0,  58 };
    shortTable2 = new short[]{ 0,          0,        115,         37,    0,                   0,                  53,          50} ;
    shortTable3 = new short[]{ 128, 128, 106, 25,    25,         42,     16,     21};
    shortTable4 = new short[]{ 39, 32, 12, 17, 17, 62, 9,     12};
    shortTable5 = new short[]{     0,  0,    0,   0,      0,           0,     0,           16 };
    shortTable6 = new short[]{    0,    0,      0,  0,     17,     0,                62,   62};
    // Both byte tables hold five entries each.
    byteTable0 = new byte[]{4,    1,                   1,            4,     0 };
    byteTable1 = new byte[]{39, 0, 0, 19,0};

 }
  

}
