/*
 * Holds two script names and a counter, and turns them into a comma-separated save string and back
 * so the state can be stored and restored.
 */
package jp.garrerix.sorceryjokers;

class ScriptStatus {
    String name;
    String name2;
    int counter;



    void setName(String file){
        try {
            // For "data/scene.txt" this keeps "scene"; a path with no dot, or whose last dot comes
            // before its last slash, makes substring throw, so the whole input is kept.
            name = file.substring(file.lastIndexOf('/') + 1, file.lastIndexOf('.'));
        } catch ( StringIndexOutOfBoundsException e ) {
            name = file;
        }
    }
    String getName(){
        return name;
    }



    void setName2(String file){
        try {
            name2 = file.substring(file.lastIndexOf('/') + 1, file.lastIndexOf('.'));
        } catch ( StringIndexOutOfBoundsException e ) {
            name2 = file;
        }
    }
    String getName2(){
        return name2;
    }



    void setCounter( int counter ) {
        this.counter = counter;
    }

    int getCounter(){
        return counter;
    }



    void setSaveString( String str ){
        // Needs exactly three fields such as "intro,null,5"; any other count leaves the state
        // unchanged. A literal "null" becomes a null name, matching what getSaveString writes for
        // null.
        String[] ary = str.split(",");
        if ( ary.length != 3 ) {
            return;
        }
        name = ary[0].equals("null") ? null : ary[0];
        name2 = ary[1].equals("null") ? null : ary[1];
        counter = Integer.parseInt(ary[2]);
    }
    String getSaveString(){
        return name+","+name2+","+counter;
    }
}
