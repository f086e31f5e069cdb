package com.mycompany.blockchainnode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

//The chain as a tree: forks are kept, the longest branch is the chain
public class Chain {

    public static class Tree {

        Block block;
        double difficulty;
        int height;
        ArrayList<Tree> children = new ArrayList<>();

        Tree(Block block, double difficulty, int height) {
            this.block = block;
            this.difficulty = difficulty;
            this.height = height;
        }
    }

    //Read by the miner while receivers add blocks
    static volatile int TreeHeight = 0;
    static volatile int BlocksCount = 0;
    static int TimeToMine;
    static Tree Root;
    static Tree FinalBlock;
    static HashMap<ByteBuffer, Tree> Nodes = new HashMap<>();

    public static synchronized void initChain(Block Genesis, int TimeToMine, double difficulty) {
        reset();
        Chain.TimeToMine = TimeToMine;
        Root = new Tree(Genesis, difficulty, 0);
        FinalBlock = Root;
        Nodes.put(ByteBuffer.wrap(Genesis.Hash), Root);
        BlocksCount = 1;
    }

    //Hangs the block under its parent; a block with an unknown parent is left out
    public static synchronized void add(Block block) {
        Tree Parent = Nodes.get(ByteBuffer.wrap(block.PrevHash));
        if (Parent == null || exists(block.Hash)) {
            return;
        }
        //Tune the difficulty to TimeToMine, by a factor between 1/4 and 4
        long TimeTaken = Math.max(1, System.currentTimeMillis() - block.TimeStamp);
        double Factor = Math.min(4, Math.max(0.25, (double) TimeToMine / TimeTaken));
        Tree Node = new Tree(block, Parent.difficulty * Factor, Parent.height + 1);
        Parent.children.add(Node);
        Nodes.put(ByteBuffer.wrap(block.Hash), Node);
        BlocksCount++;
        if (Node.height > TreeHeight) {
            FinalBlock = Node;
            TreeHeight = Node.height;
        }
    }

    public static synchronized boolean exists(byte[] Hash) {
        return Nodes.containsKey(ByteBuffer.wrap(Hash));
    }

    //Tip of the longest branch
    public static synchronized Tree getFinalBlock() {
        return FinalBlock;
    }

    public static synchronized void printTree() {
        printNode(Root);
    }

    private static void printNode(Tree Node) {
        if (Node == null) {
            return;
        }
        System.out.println("  ".repeat(Node.height) + "Height:" + Node.height + " Difficulty:" + Node.difficulty + " " + Node.block);
        for (Tree Child : Node.children) {
            printNode(Child);
        }
    }

    public static synchronized void reset() {
        Nodes.clear();
        Root = null;
        FinalBlock = null;
        TreeHeight = 0;
        BlocksCount = 0;
    }
}
