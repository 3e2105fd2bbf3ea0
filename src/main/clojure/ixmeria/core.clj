;; Builds dataflow graphs in which each node is an agent holding a map with :func, :id, :targets
;; and input keys, and a graph is an atom whose :nodes map id strings to those agents. A handler
;; receives node state, a port key and a value, updates the state and calls dispatch, which sends
;; each target's own handler to its agent with that target's port. Connections live only in each
;; source's :targets, so connecting and disconnecting rewrite that list. Serializing strips agent
;; references; deserializing must create every agent before prepare-targets can turn ids back into
;; agents.
(ns ^{:doc "Easy dataflow graph construction using standard clojure agents.
Graphs can be de/serialized as JSON."} ixmeria.core
  (:require [clj-json.core :as json])
  (:import (java.util UUID)))

(defn dispatch
  "Dispatches a value to the list of node targets. Returns the value.
Every node handler must call this function to ensure value propagation."
  [targets value]
  (if-not (nil? (seq targets))
          (doseq [t targets]
            (let [a (:agent t)
                  func (resolve (symbol (:func @a)))
                  port (:port t)]
              ;; The agent calls (func state port value), so every handler takes state, an input
              ;; key and a value.
              (send a func port value))))
  value)

(defn get-ports
  "Filters the given node map and returns a collection of values for keys with the prefix (default \":in\")."
  ([state] (get-ports state "in"))
  ;; Matches on the key name's prefix, so {:in0 2 :in1 3 :value 5} yields (2 3).
  ([state prefix] (map #(val %) (filter #(.startsWith (name (key %)) prefix) state))))

(defn set-and-accumulate
  "Handler function for an accumulator node with multiple :in terminals (:in0, :in1 etc.)
First sets an input (ID) to the given value and then sets :value to the sum
of all existing input keys before propagating it to all targets."
  [state id value]
  (let [state (assoc state id value)
        newstate (assoc state
                   :value (reduce + (get-ports state)))]
    (dispatch (:targets newstate) (:value newstate))
    newstate))

(defn set-value
  "Handler function for (mainly) single value nodes.
Sets the value for the given key ID and propagates it to all targets."
  ([state val] (set-value state :value val))
  ([state id val]
   (let [newstate (assoc state id val)]
     (dispatch (:targets newstate) val)
     newstate)))

(defn get-node
  "Returns the graph node with the given UUID."
  [graph uuid]
  (get (:nodes @graph) uuid))

(defn conn!
  "Creates a connection from the given source node to a target node. The nodes need to be either supplied
as variables or UUIDs. The port parameter is the key of the target's input terminal."
  ([src target port]
   (do
     ;; conj on a list or seq prepends, so the newest connection is dispatched first; await blocks
     ;; until the change is applied.
     (send src #(assoc % :targets (conj (:targets %) {:agent target, :id (:id @target), :port port})))
     (await src)))
  ([g sid tid port]
   (let [src (get-node g sid)
         t (get-node g tid)]
     (do
       (send src #(assoc % :targets (conj (:targets %) {:agent t, :id tid, :port port})))
       (await src)))))

(defn disconn!
  "Removes the connection between two nodes, either as defined by their node UUIDs and port name or via variables."
  ([src target port]
   (let [tid (:id @target)
         targets (filter #(not (and (= (:id %) tid) (= (:port %) port))) (:targets @src))]
     (do
       (send-off src assoc :targets targets)
       (await src))))
  ([g sid tid port]
   (let [src (get-node g sid)
         targets (filter #(not (and (= (:id %) tid) (= (:port %) port))) (:targets @src))]
     (do
       (send src assoc :targets targets)
       (await src)))))

(defmacro defgraph
  "Creates a new atom based map container for nodes and assigns it to the given variable."
  [id]
  `(def ~id (atom {:nodes {}})))

(defmacro defnode
  "Creates a new agent based node with the given initial state and update handler function.
The function needs to be supplied as fully qualified symbol (use ` syntax quote)."
  [graph id func state]
  `(def ~id (let [a# (agent (assoc (if (nil? (:targets ~state)) (assoc ~state :targets '()) ~state) :func (str ~func) :id (.toString (java.util.UUID/randomUUID))))]
              (do (swap! ~graph (fn [g# n#] (assoc g# :nodes (assoc (:nodes g#) (:id (deref n#)) n#))) a#)
                  a#))))

(defmacro defaccu
  "Similar to defnode. Creates a node with multiple input terminals (all of them set to 0)."
  [g id func numinputs]
  `(defnode ~g ~id ~func ((fn gen#
                             ([num#] (gen# {} (dec num#)))
                             ;; Counts down from numinputs-1, so 3 inputs give {:in2 0 :in1 0 :in0
                             ;; 0}.
                             ([a# num#]
                              (if (>= num# 0)
                                (recur (assoc a# (keyword (str "in" num#)) 0) (dec num#))
                                a#))) ~numinputs)))

(defmacro aliasnode
  "Assigns the graph node with the given UUID to a new variable. Useful for working with deserialized graphs."
  [graph id uuid]
  `(def ~id (get-node ~graph ~uuid)))

(defn serialize-graph
  "Serializes the given graph to a JSON string."
  [g]
  ;; Agents cannot be JSON-encoded, so each target keeps only :id and :port.
  (let [nodes (map #(let [nv (deref (val %))] (assoc nv :targets (map (fn [t] (dissoc t :agent)) (:targets nv)))) (:nodes @g))]
    (json/generate-string nodes)))

(defn- prepare-targets
  "Reconnects all agents in the given raw deserialized graph. Used by deserialize-graph."
  [graph]
  (do
    (doseq [node (:nodes @graph)]
      ;; Parsing keywordizes map keys but not values, so each port string is turned back into a
      ;; keyword and each target id is looked up as an agent.
      (let [newtargets (map #(assoc % :agent (get (:nodes @graph) (:id %)) :port (keyword (:port %))) (:targets @(val node)))
            state (assoc @(val node) :targets newtargets)]
        ;; Not awaited, so the function can return before the new targets are in place.
        (send-off (val node) (fn [old] state))))
    nil))

(defn deserialize-graph
  "Initializes a graph from the given JSON string. Re-creates all necessary agents and connections.
   Graph should be empty and needs to have been created with defgraph previously."
  [graph json]
  (do
    ; first create all the nodes
    (doseq [node (json/parse-string json true)]
      ;; Each parsed node map becomes an agent registered under its own :id.
      (let [a (agent node)]
        (swap! graph (fn [g n]
                       (assoc g :nodes (assoc (:nodes g) (:id (deref n)) n)))
               a)))
    ; once the node set is complete, rebuild all the target connections
    (prepare-targets graph)))
