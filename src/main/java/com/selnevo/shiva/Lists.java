/*
 * Holds the static catalogue that the download code reads: three parallel tables indexed first by
 * genre row and then by song, giving the display string id, the file name to save under and the
 * download URL, plus drawable arrays. SaveToSDTask looks up audio_save_name and audio_links with
 * the same two indexes, so the tables must list songs in the same order. Only the first of the six
 * rows in each table holds songs, and indexing any other row throws
 * ArrayIndexOutOfBoundsException.
 */
package com.selnevo.shiva;

public class Lists{
	
	/**
	 * Must stay declared above audio_links, since static fields initialise in text order and the
	 * links concatenate this value. The system property shiva.domain_name, where set, names
	 * another server.
	 */
	static String domain_name=System.getProperty("shiva.domain_name", getDomain());
    static int[] gList=new int[0];
    
    // Builds the server address by shifting every lowercase letter of the stored name back by one
    public static String getDomain(){
    	String proto="http://";
    	String name="boespnbujd";
    	String domain=".in";
    	String name_final="";
    	char ch;
    	int ch_ascii;
    	for(int i=0;i<name.length();i++){
    		ch=name.charAt(i);
    		ch_ascii=(int) ch;
    		// 97 to 122 are the ASCII codes of a to z, so only lowercase letters move; for example
    		// c (99) becomes b (98). Dots and digits pass through unchanged, and an a would become
    		// the backtick (96) because nothing wraps it round to z.
    		if(ch_ascii>= 97 && ch_ascii<=122){
    		ch=(char) (ch_ascii-1);
    		}
    		name_final= name_final+ch;
    		
    	}
    return proto+name_final+domain;
 
    }
    
    /**
     * The row is the genre index and the column the song index; the seventeen entries here line up
     * one to one with the first rows of audio_save_name and audio_links.
     */
    static int[][] audio_display={
    	//Shiv Bhajans
    	{R.string.song1,R.string.song2,R.string.song3,R.string.song4,R.string.song5,R.string.song6,R.string.song7,R.string.song8,R.string.song9,R.string.song10,R.string.song11,R.string.song12,R.string.song13,R.string.song14,R.string.song15,R.string.song16,R.string.song17},
    	{},
    	{},
    	{},
    	{},
    	{},
    	
    };
    static String[][] audio_save_name={
		//Shiv Bhajans
		{"Shiv Shankar Damroo.mp3","Bum Bum Bhole.mp3","Chal Bhole Ke Dwar.mp3","Jai Shambhu Jai Jai.mp3",
		 "O Damroo Wale.mp3","Hey Bholenath.mp3","Kailash Parvat Paar.mp3","Kan Kan Mein Hai Shankar.mp3",
		 "Le Ganga Jal.mp3","Man Chit Shiv Shankar.mp3","Mein To Shiv Ki Pujarin.mp3","Darshan Diya Ho Mujhe.mp3",
		 "Dum Dum Shiv Ka Damroo.mp3","Jai Bhole Jai.mp3","Mere Devon Ke Dev.mp3","Shiv Shankar Ko Jisne.mp3","Jai Shiv.mp3"},
		{},
		{},
		{},
		{},
		{},
    };
    /**
     * Each URL is built once, when the class initialises, so changing domain_name afterwards
     * leaves these links on the earlier server.
     */
    static String[][] audio_links={
        	//Shiv Bhajans
    	    {domain_name+"/bhjn/Bhole_Nath/SHIV_SHANKAR_DAMROO.mp3",
    	    domain_name+"/bhjn/Bhole_Nath/BUM_BUM_BHOLE.mp3",
    	    domain_name+"/bhjn/Bhole_Nath/CHAL_BHOLE_KE_DWAR.mp3",
    	    domain_name+"/bhjn/Bhole_Nath/JAI_SHAMBHU_JAI_JAI.mp3",
    	    domain_name+"/bhjn/Bhole_Nath/O_DAMROO_WALE.mp3",
    	    domain_name+"/bhjn/Hey_Bholenath/HEY_BHOLENATH.mp3",
    	    domain_name+"/bhjn/Hey_Bholenath/KAILASH_PARVAT_PAAR.mp3",
    	    domain_name+"/bhjn/Hey_Bholenath/KAN_KAN_MEIN_HAI_SHANKAR.mp3",
    	    domain_name+"/bhjn/Hey_Bholenath/LE_GANGA_JAL.mp3",
    	    domain_name+"/bhjn/Hey_Bholenath/MAN_CHIT_SHIV_SHANKAR.mp3",
    	    domain_name+"/bhjn/Hey_Bholenath/MEIN_TO_SHIV_KI_PUJARIN.mp3",
    	    domain_name+"/bhjn/Mahashivratri_bhajans/DARSHAN_DIYA_HO_MUJHE.mp3",
    	    domain_name+"/bhjn/Mahashivratri_bhajans/DUM_DUM_SHIV_KA_DAMROO.mp3",
    	    domain_name+"/bhjn/Mahashivratri_bhajans/JAI_BHOLE_JAI.mp3",
    	    domain_name+"/bhjn/Mahashivratri_bhajans/MERE_DEVON_KE_DEV.mp3",
    	    domain_name+"/bhjn/Mahashivratri_bhajans/SHIV_SHANKAR_KO_JISNE.mp3",
    	    domain_name+"/bhjn/Mahashivratri_bhajans/JAI_SHIV.mp3"
	    			  },
            {},
            {},
            {},
    	    {},	
            {},
    };
    
    
    static Integer[] genre_images = { R.drawable.genre1_75, 
    };
    
    static Integer[] audio_images_512 = { R.drawable.genre1, 
    };
    static Integer[] mThumbIds = {
        
    };
    static Integer[] images_full=
    	{
    };
    
}
